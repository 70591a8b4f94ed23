package com.obrolix.app.ui

/** 지도에서 고르는 지점: 출발/도착. */
internal enum class SpotPickTarget { Start, End }

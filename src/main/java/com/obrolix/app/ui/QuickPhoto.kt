package com.obrolix.app.ui

import java.util.Date

/** 업로드한 사진 한 장: 식별자 [id] 와 사진 메타 [input]. */
internal data class QuickPhoto(
    val id: String,
    val input: PhotoInput,
) {
    /**
     * Nullable; effectiveDate falls back to lastModifiedSec × 1000, e.g. 1,700,000,000 s becomes
     * 1,700,000,000,000 ms.
     */
    val dateTime: Date? get() = input.dateTime
    val lat: Double? get() = input.latitude
    val lng: Double? get() = input.longitude
    // 사진 날짜가 없으면 파일 수정 시각(초 단위 → ms)으로 대신한다.
    val effectiveDate: Date
        get() = dateTime ?: Date(input.lastModifiedSec * 1000L)
}

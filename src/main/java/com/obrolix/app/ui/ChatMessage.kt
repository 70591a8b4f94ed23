package com.obrolix.app.ui

/** A chat message and whether the user sent it. */
data class ChatMessage(val fromUser: Boolean, val text: String)

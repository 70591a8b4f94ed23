package com.obrolix.app.ui

/** 스팟 영상 참조 — 영상이 어디에 있는지. */
sealed interface SpotVideoRef {
    /**
     * Only S3 carries a key; the other variants carry a URL string.
     */
    data class S3(val key: String) : SpotVideoRef
    data class TikTok(val embedUrl: String) : SpotVideoRef
    data class Web(val url: String) : SpotVideoRef
    data class YouTube(val embedUrl: String) : SpotVideoRef
}

/*
 * Supplies the like button's text from the liked flag: true gives the unlike label and false gives
 * the like label.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal class TripDetailLikeLabel(
    private val liked: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = if (liked) "いいね解除" else "いいね")
    }
}

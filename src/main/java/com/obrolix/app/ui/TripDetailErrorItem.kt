/*
 * Wraps ErrorText so an error message can sit as a lazy list item; the scope argument is not used.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal class TripDetailErrorItem(
    private val message: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ErrorText(message)
    }
}

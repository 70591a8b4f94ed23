/*
 * Forwards the text to ErrorText, unchanged, from inside a lazy-list item scope.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.ErrorTextItemB(text: String) {
    ErrorText(text)
}

/*
 * Wraps ProfileHeader as a lazy-list item, passing the view model through unchanged.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ProfileHeaderItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProfileHeader(vm)
    }
}

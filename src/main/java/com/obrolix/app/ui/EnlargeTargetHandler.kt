/*
 * Returns a callback that stores each target it receives in the given enlarge state.
 */
package com.obrolix.app.ui

import androidx.compose.runtime.MutableState

internal fun EnlargeTargetHandler(enlarge: MutableState<EnlargeTarget?>): (EnlargeTarget) -> Unit =
    { t -> enlarge.value = t }

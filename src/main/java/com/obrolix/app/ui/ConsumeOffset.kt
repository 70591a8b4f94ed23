package com.obrolix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Consumes scroll distance by moving the pull-to-refresh offset. */
internal suspend fun consumeOffset(
    offset: Animatable<Float, AnimationVector1D>,
    consume: Float,
) {
    // A positive consume lowers the offset: value 40 with consume 15 gives 25.
    offset.snapTo(offset.value - consume)
}

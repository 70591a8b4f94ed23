package com.obrolix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Snaps the pull-to-refresh offset to the given value. */
internal suspend fun snapOffsetToNext(offset: Animatable<Float, AnimationVector1D>, next: Float) {
    // snapTo jumps immediately and cancels any running animation on this offset.
    offset.snapTo(next)
}

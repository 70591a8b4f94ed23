/*
 * Wraps composable content in MaterialTheme using one of two fixed color schemes, picked by
 * darkTheme, which defaults to the system dark-mode setting.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not set here keep the Material 3 light defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFFEA6F08),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFFFE0C7),
    secondary = Color(0xFFED8936),
    background = Color(0xFFFFF8F3),
    surface = Color(0xFFFFFFFF),
)

/**
 * Only these six roles differ from the Material 3 dark defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFFFB27A),
    onPrimary = Color(0xFF4A2400),
    primaryContainer = Color(0xFF6E3A00),
    secondary = Color(0xFFF0A15C),
    background = Color(0xFF101418),
    surface = Color(0xFF1A1F24),
)

@Composable
fun ObrolixTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Passing darkTheme explicitly overrides the system setting for this subtree.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}

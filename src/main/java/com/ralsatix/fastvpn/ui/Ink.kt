/*
 * Holds shared colors, gradient brushes and the font family as singleton values, built once on
 * first access.
 */
package com.ralsatix.fastvpn.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.ralsatix.fastvpn.R

/** 主视觉色、背景与字体。 */
object Ink {
    /**
     * Each color takes red, green and blue floats in 0..1, with alpha left at full.
     */
    val brand = Color(0.56f, 0.44f, 0.53f)
    val state = Color(0.45f, 0.35f, 0.47f)
    val text = Color(0.25f, 0.2f, 0.31f)
    val violet = Color(0.5f, 0.39f, 0.59f)
    val quiet = Color(0.51f, 0.44f, 0.54f)
    val stroke = Color(0.75f, 0.65f, 0.78f)
    val background = Brush.verticalGradient(listOf(Color(1.0f, 0.99f, 0.98f), Color(0.98f, 0.96f, 0.98f)))
    /**
     * Both stops are translucent, so anything drawn behind a panel shows through it.
     */
    val panel = Brush.linearGradient(listOf(Color.White.copy(alpha = 0.9f), Color(0.95f, 0.92f, 0.97f, 0.7f)))
    val filled = Brush.linearGradient(listOf(Color(0.8f, 0.73f, 0.85f), Color(0.65f, 0.55f, 0.72f)))
    val outline = Brush.linearGradient(listOf(Color.White, Color(0.95f, 0.91f, 0.96f)))
    /**
     * Only SemiBold and Bold have their own resource; other weights fall to Compose's
     * closest-weight matching.
     */
    val font = FontFamily(Font(R.font.rounded_semibold, FontWeight.SemiBold), Font(R.font.rounded_bold, FontWeight.Bold))
}

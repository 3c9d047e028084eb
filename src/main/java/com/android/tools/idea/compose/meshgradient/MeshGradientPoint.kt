package com.android.tools.idea.compose.meshgradient

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/** A point of the mesh: its [color] and its [position] as fractions (0..1) of the canvas size. */
data class MeshGradientPoint(val color: Color, val position: Offset)

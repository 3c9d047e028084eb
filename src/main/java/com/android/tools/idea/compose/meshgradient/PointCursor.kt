package com.android.tools.idea.compose.meshgradient

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Marks the mesh point at column [x], row [y] in its [color]. A draggable point is a round handle
 * with a white ring; a locked one is a square with a dark frame, and it swallows pointer moves so
 * that the drag handlers in [modifier] never start, while taps still reach them.
 */
@Composable
fun PointCursor(
  x: Int,
  y: Int,
  color: Color,
  modifier: Modifier = Modifier,
  isDraggable: Boolean,
) {
  val shape = if (isDraggable) CircleShape else RoundedCornerShape(2.dp)
  Box(
    modifier
      .then(if (isDraggable) Modifier else Modifier.pointerInput(Unit) { swallowMoves() })
      .semantics { contentDescription = if (isDraggable) "Point ($x, $y)" else "Locked point ($x, $y)" }
      .size(18.dp)
      .border(1.dp, Color.Black.copy(alpha = 0.5f), shape)
      .border(3.dp, if (isDraggable) Color.White else Color.DarkGray, shape)
      .background(color, shape)
  )
}

// Runs in the main pass, where this node sees events before the handlers of the modifiers before
// it; a consumed move makes their drag detection give up.
private suspend fun PointerInputScope.swallowMoves() {
  awaitPointerEventScope {
    while (true) {
      awaitPointerEvent().changes.forEach { if (it.positionChange() != Offset.Zero) it.consume() }
    }
  }
}

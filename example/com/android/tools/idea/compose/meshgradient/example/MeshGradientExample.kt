/*
 * Runs a desktop Compose window that shows a GradientCanvas over a 3x3 mesh of colored points and
 * logs each toggle, drag and click. The mesh is a snapshot state list of rows. A drag replaces the
 * whole row with a copy whose one point has the new position, and that replacement is the state
 * change the canvas sees. The toggle flips a remembered flag that is passed back in as showPoints.
 */
package com.android.tools.idea.compose.meshgradient.example

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.android.tools.idea.compose.meshgradient.GradientCanvas
import com.android.tools.idea.compose.meshgradient.MeshGradientPoint

// Plays the host's tool window: holds a 3x3 mesh in state and hosts the canvas over it.
fun main() = application {
  val colors =
    listOf(
      listOf(Color(0xFFE53935), Color(0xFFFB8C00), Color(0xFFFDD835)),
      listOf(Color(0xFF8E24AA), Color(0xFFFFFFFF), Color(0xFF43A047)),
      listOf(Color(0xFF1E88E5), Color(0xFF00ACC1), Color(0xFF212121)),
    )
  // Positions are normalized: col / 2f and row / 2f give 0, 0.5 and 1, so point (row 1, col 2)
  // starts at Offset(1.0, 0.5), on the right edge halfway down.
  val mesh = remember {
    mutableStateListOf(
      *Array(3) { row -> List(3) { col -> MeshGradientPoint(colors[row][col], Offset(col / 2f, row / 2f)) } }
    )
  }
  var showPoints by remember { mutableStateOf(true) }
  Window(
    onCloseRequest = ::exitApplication,
    title = "Mesh gradient",
    state = rememberWindowState(width = 600.dp, height = 600.dp),
  ) {
    GradientCanvas(
      meshPoints = mesh,
      showPoints = showPoints,
      onTogglePoints = {
        showPoints = !showPoints
        println("toggle: showPoints=$showPoints")
      },
      onPointDrag = { row, col, newOffset ->
        mesh[row] = mesh[row].toMutableList().also { it[col] = it[col].copy(position = newOffset) }
        println("drag: point ($row, $col) -> (%.3f, %.3f)".format(newOffset.x, newOffset.y))
      },
      onPointClick = { row, col -> println("click: point ($row, $col)") },
    )
  }
}

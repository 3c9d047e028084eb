/*
 * Draws a mesh gradient and, while points are shown, lays a cursor over each mesh point so the
 * user can tap or drag it. Point positions are fractions of the padded canvas. The layout turns
 * them into pixel placements, and drags are turned back into fractions by handlePointDrag. A
 * double tap anywhere on the canvas calls onTogglePoints. The callbacks receive the new position
 * but never change meshPoints themselves, so the caller must supply updated points for the cursors
 * to move.
 */
package com.android.tools.idea.compose.meshgradient

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * meshPoints must hold at least one row, because meshPoints[0] is read. A grid of N by M points
 * gives N-1 by M-1 cells, so 3x3 points make 2x2 cells.
 */
@Composable
fun GradientCanvas(
  modifier: Modifier = Modifier,
  meshPoints: List<List<MeshGradientPoint>>,
  showPoints: Boolean,
  constrainEdgePoints: Boolean = true,
  onTogglePoints: () -> Unit = {},
  onPointDrag: (row: Int, col: Int, newOffset: Offset) -> Unit,
  onPointClick: ((row: Int, col: Int) -> Unit)? = null,
) {
  // The drag handlers outlive a composition, so they read the points and callback passed last.
  val currentMeshPoints by rememberUpdatedState(meshPoints)
  val currentOnPointDrag by rememberUpdatedState(onPointDrag)
  Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    // The tap detector comes before padding, so a double tap on the 16dp margin also toggles the
    // points.
    BoxWithConstraints(
      modifier =
        Modifier.pointerInput(Unit) { detectTapGestures(onDoubleTap = { onTogglePoints() }) }
          .padding(16.dp)
          .fillMaxSize()
    ) {
      // These are pixel sizes after padding, and drag deltas are divided by them.
      val maxWidth = constraints.maxWidth
      val maxHeight = constraints.maxHeight

      MeshGradient(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).fillMaxSize(),
        rowCount = meshPoints.size - 1,
        columnCount = meshPoints[0].size - 1,
        meshPoints = meshPoints,
        showPoints = showPoints,
      ) {}

      Layout(
        content = {
          if (showPoints) {
            // rows and cols are the last indices, not counts.
            val rows = meshPoints.size - 1
            meshPoints.forEachIndexed { rowIndex, row ->
              val cols = row.size - 1
              row.forEachIndexed { colIndex, point ->
                // Corner points stay fixed while edge points are constrained.
                val isCorner = (rowIndex == 0 || rowIndex == rows) && (colIndex == 0 || colIndex == cols)
                // With constrainEdgePoints false, every point, corners included, is marked
                // draggable.
                val isDraggable = !constrainEdgePoints || !isCorner

                PointCursor(
                  x = colIndex,
                  y = rowIndex,
                  color = point.color,
                  modifier =
                    Modifier.pointerInput(Unit) {
                        // A click is ignored when onPointClick is null.
                        detectTapGestures { onPointClick?.invoke(rowIndex, colIndex) }
                      }
                      .pointerInput(Unit) {
                        // Each drag event gives a pixel delta since the last event, and it is
                        // applied to the latest points.
                        detectDragGestures { _, drag ->
                          handlePointDrag(
                            meshPoints = currentMeshPoints,
                            maxWidth = maxWidth,
                            maxHeight = maxHeight,
                            onPointDrag = currentOnPointDrag,
                            row = rowIndex,
                            col = colIndex,
                            offsetX = drag.x,
                            offsetY = drag.y,
                          )
                        }
                      },
                  isDraggable = isDraggable,
                )
              }
            }
          }
        }
      ) { measurables, layoutConstraints ->
        // Each cursor is centered on its point's relative position within the canvas.
        val placeables = measurables.map { it.measure(layoutConstraints) }
        // Cursors are emitted row by row in the same order as flatten, so the two lists line up by
        // index. When showPoints is false there are no placeables.
        val positions = meshPoints.flatten().map { it.position }
        layout(layoutConstraints.maxWidth, layoutConstraints.maxHeight) {
          placeables.forEachIndexed { index, placeable ->
            val position = positions[index]
            // For example, x 0.25 on a 400px width with a 20px cursor places it at 100 - 10 = 90.
            placeable.place(
              (position.x * layoutConstraints.maxWidth).roundToInt() - placeable.width / 2,
              (position.y * layoutConstraints.maxHeight).roundToInt() - placeable.height / 2,
            )
          }
        }
      }
    }
  }
}

/**
 * Converts a pixel drag into a new fractional position for one point.
 */
private fun handlePointDrag(
  meshPoints: List<List<MeshGradientPoint>>,
  maxWidth: Int,
  maxHeight: Int,
  onPointDrag: (Int, Int, Offset) -> Unit,
  row: Int,
  col: Int,
  offsetX: Float,
  offsetY: Float,
) {
  val currentOffset = meshPoints[row][col].position

  // For example, x 0.5 plus a 40px drag on a 400px width gives 0.6. Clamping keeps the point
  // inside the canvas.
  val newX = (currentOffset.x + offsetX / maxWidth).coerceIn(0f, 1f)
  val newY = (currentOffset.y + offsetY / maxHeight).coerceIn(0f, 1f)

  // The absolute position is reported, not the delta, and the next event builds on whatever
  // position the caller stores.
  onPointDrag(row, col, Offset(newX, newY))
}

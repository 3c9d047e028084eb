package com.android.tools.idea.compose.meshgradient

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.VertexMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp

// Each cell is split into this many steps per side so that its colours blend smoothly.
private const val SUBDIVISIONS = 16

/**
 * Draws a mesh of [rowCount] x [columnCount] cells from [meshPoints] (one more point than cells per
 * side). Each cell blends bilinearly between the colours of its four corner points; with
 * [showPoints] the mesh lines between the points are drawn over it. [content] is placed on top.
 */
@Composable
fun MeshGradient(
  modifier: Modifier = Modifier,
  rowCount: Int,
  columnCount: Int,
  meshPoints: List<List<MeshGradientPoint>>,
  showPoints: Boolean,
  content: @Composable () -> Unit,
) {
  Box(
    modifier.drawBehind {
      drawMesh(rowCount, columnCount, meshPoints)
      if (showPoints) drawMeshLines(meshPoints)
    }
  ) {
    content()
  }
}

private fun DrawScope.drawMesh(rowCount: Int, columnCount: Int, meshPoints: List<List<MeshGradientPoint>>) {
  val positions = ArrayList<Offset>()
  val colors = ArrayList<Color>()
  val indices = ArrayList<Int>()
  val side = SUBDIVISIONS + 1
  for (row in 0 until rowCount) {
    for (col in 0 until columnCount) {
      val topLeft = meshPoints[row][col]
      val topRight = meshPoints[row][col + 1]
      val bottomLeft = meshPoints[row + 1][col]
      val bottomRight = meshPoints[row + 1][col + 1]
      val base = positions.size
      for (i in 0..SUBDIVISIONS) {
        val v = i.toFloat() / SUBDIVISIONS
        for (j in 0..SUBDIVISIONS) {
          val u = j.toFloat() / SUBDIVISIONS
          val top = lerp(topLeft.position, topRight.position, u)
          val bottom = lerp(bottomLeft.position, bottomRight.position, u)
          val position = lerp(top, bottom, v)
          positions.add(Offset(position.x * size.width, position.y * size.height))
          colors.add(lerp(lerp(topLeft.color, topRight.color, u), lerp(bottomLeft.color, bottomRight.color, u), v))
        }
      }
      for (i in 0 until SUBDIVISIONS) {
        for (j in 0 until SUBDIVISIONS) {
          val a = base + i * side + j
          val b = a + 1
          val c = a + side
          val d = c + 1
          indices.addAll(listOf(a, b, c, b, d, c))
        }
      }
    }
  }
  if (indices.isEmpty()) return
  drawContext.canvas.drawVertices(
    Vertices(VertexMode.Triangles, positions, positions, colors, indices),
    BlendMode.Modulate,
    // White, so that modulating leaves the vertex colours as they are.
    Paint().apply { color = Color.White },
  )
}

private fun DrawScope.drawMeshLines(meshPoints: List<List<MeshGradientPoint>>) {
  fun at(point: MeshGradientPoint) = Offset(point.position.x * size.width, point.position.y * size.height)
  val lineColor = Color.White.copy(alpha = 0.6f)
  meshPoints.forEachIndexed { row, points ->
    points.forEachIndexed { col, point ->
      if (col + 1 < points.size) drawLine(lineColor, at(point), at(points[col + 1]), strokeWidth = 1f)
      if (row + 1 < meshPoints.size) drawLine(lineColor, at(point), at(meshPoints[row + 1][col]), strokeWidth = 1f)
    }
  }
}

/*
 * Drives the GradientCanvas composable through Compose UI tests. Each test builds a mesh of
 * coloured points and hosts the canvas in a fixed-size box. It then acts by touch on point cursors
 * found by their content descriptions, and checks the mesh state, the recorded callbacks or the
 * captured pixels. The mesh helper and recordDrag behave as a host would, writing each dragged
 * position back into the mesh so the canvas recomposes with it. The drags list is a field, so each
 * test starts with an empty one under JUnit's default instance per test.
 */
package com.android.tools.idea.compose.meshgradient

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class GradientCanvasTest {
  /**
   * Colours are assigned row by row and wrap around; in a 3x3 mesh point (2, 2) takes index 8 % 6
   * = 2, which is blue.
   */
  private val colors = listOf(Color.Red, Color.Green, Color.Blue, Color.Yellow, Color.Cyan, Color.Magenta)

  /** The host's state: rows replaced in place on each drag, as the tool window keeps them. */
  private fun mesh(size: Int) =
    mutableStateListOf(
      *Array(size) { row ->
        List(size) { col ->
          MeshGradientPoint(colors[(row * size + col) % colors.size], Offset(col / (size - 1f), row / (size - 1f)))
        }
      }
    )

  /**
   * Holds every drag callback as (row, col, offset), in order. Assertions use it to see which
   * point a gesture reached, and to confirm that a locked point reports nothing.
   */
  private val drags = mutableListOf<Triple<Int, Int, Offset>>()

  /**
   * Builds the onPointDrag callback. It logs the drag, then replaces the whole row with a copy in
   * which one point has moved. The rows are plain lists, so only setting the row in the state list
   * is observed and triggers recomposition.
   */
  private fun recordDrag(mesh: MutableList<List<MeshGradientPoint>>) = { row: Int, col: Int, offset: Offset ->
    drags += Triple(row, col, offset)
    mesh[row] = mesh[row].toMutableList().also { it[col] = it[col].copy(position = offset) }
  }

  @Test
  fun `a drag moves the point by its share of the canvas, clamped to 0 to 1`() = runComposeUiTest {
    // In a 3x3 mesh the positions are 0, 0.5 and 1 on each axis, so point (1, 1) starts at (0.5,
    // 0.5).
    val mesh = mesh(3)
    setContent {
      // The test treats the point area as the box less 16 dp on each side: 432 - 32 = 400 dp.
      Box(Modifier.size(432.dp)) { GradientCanvas(meshPoints = mesh, showPoints = true, onPointDrag = recordDrag(mesh)) }
    }
    // This is the point area's width in pixels; moving by width / 4 should shift a point by 0.25.
    val width = 400 * density.density

    onNodeWithContentDescription("Point (1, 1)").performTouchInput {
      down(center)
      // From x 0.5 a quarter of the width ideally lands on 0.75. The check accepts anything above
      // 0.6, in case part of the move is lost before the drag starts.
      moveBy(Offset(width / 4, 0f))
      up()
    }
    waitForIdle()
    val moved = mesh[1][1].position
    assertTrue(moved.x > 0.6f && moved.x <= 0.75f, "moved to $moved")
    // A purely horizontal move must leave y at exactly 0.5.
    assertEquals(0.5f, moved.y)

    onNodeWithContentDescription("Point (1, 1)").performTouchInput {
      down(center)
      // This moves far past the top-right corner: x would pass 1.7 and y would reach -0.5, so both
      // clamp to give (1, 0).
      moveBy(Offset(width, -width))
      up()
    }
    waitForIdle()
    assertEquals(Offset(1f, 0f), mesh[1][1].position)
    // Both gestures started on the centre point, so every recorded drag names (1, 1).
    assertTrue(drags.all { it.first == 1 && it.second == 1 })
  }

  @Test
  fun `a long drag keeps moving when the host passes new lists each time`() = runComposeUiTest {
    // Here the host swaps in a new list on each drag, unlike recordDrag, to check that the canvas
    // keeps tracking one gesture across new meshPoints instances.
    var mesh by mutableStateOf(mesh(3).toList())
    setContent {
      Box(Modifier.size(432.dp)) {
        GradientCanvas(meshPoints = mesh, showPoints = true, onPointDrag = { row, col, offset ->
          mesh = mesh.toMutableList().also { it[row] = it[row].toMutableList().also { points -> points[col] = points[col].copy(position = offset) } }
        })
      }
    }
    // Four steps of 40 dp make 160 dp, which is 0.4 of the area. One step only reaches 0.6, so
    // passing 0.75 shows the drag kept going after new lists arrived.
    val step = 40 * density.density

    onNodeWithContentDescription("Point (1, 1)").performTouchInput {
      down(center)
      repeat(4) { moveBy(Offset(step, 0f)) }
      up()
    }
    waitForIdle()
    assertTrue(mesh[1][1].position.x > 0.75f, "moved to ${mesh[1][1].position}")
  }

  @Test
  fun `a corner is locked while constrainEdgePoints is on and moves when it is off`() = runComposeUiTest {
    val mesh = mesh(3)
    // This is state, so flipping it later recomposes the canvas.
    var constrain by mutableStateOf(true)
    setContent {
      Box(Modifier.size(432.dp)) {
        GradientCanvas(meshPoints = mesh, showPoints = true, constrainEdgePoints = constrain, onPointDrag = recordDrag(mesh))
      }
    }
    val step = 100 * density.density

    // With the constraint on, the corner's cursor is described as locked. Dragging it must produce
    // no callback and leave the corner at (1, 1).
    onNodeWithContentDescription("Locked point (2, 2)").performTouchInput {
      down(center)
      moveBy(Offset(-step, -step))
      up()
    }
    waitForIdle()
    assertEquals(emptyList(), drags)
    assertEquals(Offset(1f, 1f), mesh[2][2].position)

    // Turning the constraint off renames the cursor to Point (2, 2). A 100 dp move up and left is
    // then 0.25 on each axis.
    constrain = false
    waitForIdle()
    onNodeWithContentDescription("Point (2, 2)").performTouchInput {
      down(center)
      moveBy(Offset(-step, -step))
      up()
    }
    waitForIdle()
    val moved = mesh[2][2].position
    assertTrue(moved.x < 1f && moved.y < 1f, "moved to $moved")
    // Only the second gesture reported anything, and it names the corner.
    assertEquals(2 to 2, drags.last().let { it.first to it.second })
  }

  @Test
  fun `a double tap toggles the points and a tap on a point reports it`() = runComposeUiTest {
    val mesh = mesh(3)
    var toggles = 0
    val clicks = mutableListOf<Pair<Int, Int>>()
    setContent {
      Box(Modifier.size(432.dp)) {
        GradientCanvas(
          meshPoints = mesh,
          showPoints = true,
          onTogglePoints = { toggles++ },
          onPointDrag = recordDrag(mesh),
          onPointClick = { row, col -> clicks += row to col },
        )
      }
    }

    // The double tap lands at 30% and 70% of the root, away from the cursors, which sit at 16, 216
    // and 416 dp on each axis. It must toggle the points exactly once.
    onRoot().performTouchInput { doubleClick(Offset(width * 0.3f, height * 0.7f)) }
    waitForIdle()
    assertEquals(1, toggles)

    // The cursor described as Point (2, 1) reports row 1, column 2, so a description gives the
    // column first. The click must not count as a toggle.
    onNodeWithContentDescription("Point (2, 1)").performClick()
    waitForIdle()
    assertEquals(listOf(1 to 2), clicks)
    assertEquals(1, toggles)
  }

  @Test
  fun `cursors appear only while showPoints is on`() = runComposeUiTest {
    val mesh = mesh(3)
    var showPoints by mutableStateOf(true)
    setContent {
      Box(Modifier.size(432.dp)) { GradientCanvas(meshPoints = mesh, showPoints = showPoints, onPointDrag = recordDrag(mesh)) }
    }
    // Case is ignored, so this matches both Point and Locked point cursors.
    val cursors = hasContentDescription("point (", substring = true, ignoreCase = true)

    // There is one cursor for each point of the 3x3 mesh.
    assertEquals(9, onAllNodes(cursors).fetchSemanticsNodes().size)
    showPoints = false
    waitForIdle()
    assertEquals(0, onAllNodes(cursors).fetchSemanticsNodes().size)
  }

  @Test
  fun `each cell blends between the colours of its four points`() = runComposeUiTest {
    // One cell: red, green / blue, yellow.
    val mesh = mesh(2)
    setContent {
      // With showPoints off the capture holds only the gradient. The 132 dp box less 16 dp per
      // side leaves a 100 dp area for the single cell.
      Box(Modifier.size(132.dp)) { GradientCanvas(meshPoints = mesh, showPoints = false, onPointDrag = recordDrag(mesh)) }
    }
    val pixels = onRoot().captureToImage().toPixelMap()
    val inset = 16 * density.density
    val inner = pixels.width - 2 * inset
    // Maps a fraction of the point area to a pixel; for example, at(0.5, 0.5) lands 16 + 50 dp in
    // from the top-left.
    fun at(fx: Float, fy: Float) = pixels[(inset + fx * inner).toInt(), (inset + fy * inner).toInt()]
    // This is the sum of RGB channel differences, each channel 0 to 1, so the distance runs from 0
    // to 3.
    fun distance(a: Color, b: Color) = abs(a.red - b.red) + abs(a.green - b.green) + abs(a.blue - b.blue)
    val corners = listOf(Color.Red, Color.Green, Color.Blue, Color.Yellow)
    fun nearest(c: Color) = corners.minBy { distance(c, it) }

    assertEquals(Color.Red, nearest(at(0.1f, 0.1f)))
    assertEquals(Color.Green, nearest(at(0.9f, 0.1f)))
    assertEquals(Color.Blue, nearest(at(0.1f, 0.9f)))
    assertEquals(Color.Yellow, nearest(at(0.9f, 0.9f)))
    val center = at(0.5f, 0.5f)
    // The centre must be more than 0.5 from every corner colour, so it is a mix rather than a
    // single corner's colour.
    assertTrue(corners.all { distance(center, it) > 0.5f }, "centre $center is a blend")
  }
}

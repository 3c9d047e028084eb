// Stand-in for the host IDE's UI DSL (panel, row, text, browserLink); not the real IntelliJ platform builder.
package com.intellij.ui.dsl.builder

import com.intellij.ide.BrowserUtil
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** Builds a panel whose rows stack from top to bottom. */
fun panel(init: Panel.() -> Unit): JPanel = Panel().apply(init).component

class Panel {
  val component = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

  fun row(init: Row.() -> Unit): Row = Row().also {
    it.init()
    component.add(it.component)
  }
}

/** A row of Swing labels, laid out from left to right. */
class Row {
  val component = JPanel(FlowLayout(FlowLayout.LEFT, 0, 4)).apply { alignmentX = Component.LEFT_ALIGNMENT }

  fun text(text: String): JComponent = add(JLabel(html(text)))

  /** A label drawn as a link; a click opens [url] through [BrowserUtil]. */
  fun browserLink(text: String, url: String): JComponent = add(JLabel(html(text, link = true)).apply {
    foreground = Color(0x1F, 0x5F, 0xBF)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    toolTipText = url
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = BrowserUtil.browse(url)
    })
  })

  private fun add(c: JComponent) = c.also { component.add(it) }

  private fun html(text: String, link: Boolean = false): String {
    val escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")
    return if (link) "<html><u>$escaped</u></html>" else "<html>$escaped</html>"
  }
}

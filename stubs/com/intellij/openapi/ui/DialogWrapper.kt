// Stand-in for the host IDE's DialogWrapper; not the real IntelliJ platform class. It shows a plain JDialog.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.event.ActionEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel

/**
 * A modal dialog built from [createCenterPanel] and [createActions]. [show] blocks until the
 * dialog is closed; when the environment is headless it records the title and shows nothing.
 */
abstract class DialogWrapper(project: Project?) {
  var title: String = ""
  private var dialog: JDialog? = null
  private var center: JComponent? = null
  private var actions: Array<Action> = emptyArray()

  protected val okAction: Action = object : AbstractAction("OK") {
    override fun actionPerformed(e: ActionEvent?) {
      dialog?.dispose()
    }
  }

  protected fun init() {
    center = createCenterPanel()
    actions = createActions()
  }

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun createActions(): Array<Action> = arrayOf(okAction)

  fun show() {
    shownTitles += title
    if (GraphicsEnvironment.isHeadless()) return
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply { actions.forEach { add(JButton(it)) } }
    val content = JPanel(BorderLayout()).apply {
      border = BorderFactory.createEmptyBorder(12, 12, 8, 12)
      center?.let { add(it, BorderLayout.CENTER) }
      add(buttons, BorderLayout.SOUTH)
    }
    val d = JDialog(null as java.awt.Frame?, title, true)
    d.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
    // Swing draws the title bar, so the title shows without a window manager too (as under Xvfb).
    d.isUndecorated = true
    d.rootPane.windowDecorationStyle = javax.swing.JRootPane.PLAIN_DIALOG
    d.contentPane = content
    d.pack()
    d.setLocationRelativeTo(null)
    dialog = d
    d.isVisible = true
  }

  companion object {
    /** The title of every dialog shown, in order. */
    val shownTitles: MutableList<String> = CopyOnWriteArrayList()
  }
}

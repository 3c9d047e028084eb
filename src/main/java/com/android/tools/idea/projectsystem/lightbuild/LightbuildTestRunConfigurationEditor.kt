/*
 * Moves the four nullable options into text fields and back. A null shows as an empty field and an
 * empty field is saved as null, so unset options stay unset through edits.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

/** A form for the four options of a device test run configuration. */
class LightbuildTestRunConfigurationEditor(project: Project) : SettingsEditor<LightbuildAndroidTestRunConfiguration>() {
  private val scopeName = JTextField()
  private val packageName = JTextField()
  private val className = JTextField()
  private val methodName = JTextField()

  /**
   * Null options show as empty text.
   */
  override fun resetEditorFrom(settings: LightbuildAndroidTestRunConfiguration) {
    val options = settings.getOptions()
    scopeName.text = options.scopeName.orEmpty()
    packageName.text = options.packageName.orEmpty()
    className.text = options.className.orEmpty()
    methodName.text = options.methodName.orEmpty()
  }

  /**
   * ifEmpty turns empty text into null, so the executor leaves out that variable. Whitespace is
   * kept as typed, so a single space is saved as " ".
   */
  override fun applyEditorTo(settings: LightbuildAndroidTestRunConfiguration) {
    val options = settings.getOptions()
    options.scopeName = scopeName.text.ifEmpty { null }
    options.packageName = packageName.text.ifEmpty { null }
    options.className = className.text.ifEmpty { null }
    options.methodName = methodName.text.ifEmpty { null }
  }

  /**
   * A GridLayout with zero rows and two columns grows a row for each label and field pair.
   */
  override fun createEditor(): JComponent = JPanel(GridLayout(0, 2)).apply {
    add(JLabel("Scope:")); add(scopeName)
    add(JLabel("Package:")); add(packageName)
    add(JLabel("Class:")); add(className)
    add(JLabel("Method:")); add(methodName)
  }
}

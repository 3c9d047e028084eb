// Stand-in for the host IDE's SettingsEditor; not the real IntelliJ platform class.
package com.intellij.openapi.options

import javax.swing.JComponent

/** A form that shows settings of type [Settings] and writes them back. */
abstract class SettingsEditor<Settings> {
  val component: JComponent by lazy { createEditor() }

  fun resetFrom(settings: Settings) {
    component
    resetEditorFrom(settings)
  }

  fun applyTo(settings: Settings) {
    component
    applyEditorTo(settings)
  }

  protected abstract fun resetEditorFrom(settings: Settings)

  protected abstract fun applyEditorTo(settings: Settings)

  protected abstract fun createEditor(): JComponent
}

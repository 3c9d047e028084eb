package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.execution.configurations.RunConfigurationOptions

/** What a device test run runs: a scope, and optionally a package, a class and a method. */
class LightbuildTestRunConfigurationOptions : RunConfigurationOptions() {
  var scopeName: String? = null
  var packageName: String? = null
  var className: String? = null
  var methodName: String? = null
}

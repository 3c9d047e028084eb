package com.android.tools.idea.projectsystem.lightbuild

/** How the build binary is invoked on a list of tasks. */
enum class ExecutionMode {
  BUILD,
  TEST,
  TEST_DEBUG,
}

package com.android.tools.idea.projectsystem.lightbuild

/** Marks the run configurations of the Lightbuild project system. */
interface LightbuildRunConfiguration

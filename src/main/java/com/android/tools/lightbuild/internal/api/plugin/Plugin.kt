package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.Project

/** A plugin implementation class named by a manifest; it needs a no-argument constructor. */
interface Plugin {
  fun apply(project: Project, metadata: CapabilityType)
}

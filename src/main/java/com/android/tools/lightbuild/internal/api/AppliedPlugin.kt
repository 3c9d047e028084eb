package com.android.tools.lightbuild.internal.api

import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.FeatureMetadata
import com.android.tools.lightbuild.internal.api.plugin.Plugin
import com.android.tools.lightbuild.internal.api.plugin.PluginMetadata

/** A plugin instance added to a [Project], with the capability it was loaded for. */
sealed class AppliedPlugin(val plugin: Plugin, val pluginType: CapabilityType)

class AppliedPlatformPlugin(plugin: Plugin, pluginType: CapabilityType, val metadata: PluginMetadata) :
  AppliedPlugin(plugin, pluginType)

class AppliedFeaturePlugin(plugin: Plugin, pluginType: CapabilityType, val metadata: FeatureMetadata) :
  AppliedPlugin(plugin, pluginType)

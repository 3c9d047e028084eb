package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.MavenDependency
import com.android.tools.lightbuild.internal.api.dsl.ModuleDependency

/**
 * Both lists default to empty, so an unset config declares no processors.
 */
data class KspDependenciesConfig(
    override val module: List<ModuleDependency> = emptyList(),
    override val maven: List<MavenDependency> = emptyList(),
) : com.android.tools.lightbuild.internal.api.dsl.KspDependenciesConfig

package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.TestSuiteConfig

/**
 * Custom test suite configuration.
 */
data class LumeTestSuiteConfig(
    override val name: String = "",
    override val dependencies: DependenciesConfig? = DependenciesConfig(),
    override val kspProcessors: KspDependenciesConfig? = KspDependenciesConfig(),
) : TestSuiteConfig

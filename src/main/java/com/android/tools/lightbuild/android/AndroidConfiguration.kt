/*
 * Read-only contract for an Android module's settings: SDK levels, identity and version, named
 * packaging configurations, main and KSP dependency blocks, and test suites.
 */
package com.android.tools.lightbuild.android

import com.android.tools.lightbuild.internal.api.dsl.DependenciesConfig
import com.android.tools.lightbuild.internal.api.dsl.KspDependenciesConfig
import com.android.tools.lightbuild.internal.api.dsl.TestSuiteConfig

public interface AndroidConfiguration {
    /**
     * Typed as Any, so readers must check the runtime type before use.
     */
    public val compileSdk: Any
    public val minSdk: Any
    public val targetSdk: Any
    public val namespace: String
    public val applicationId: String
    public val versionCode: Int
    public val versionName: String
    public val packaging: Map<String, PackagingConfiguration>
    public val dependencies: DependenciesConfig?
    public val kspDependencies: KspDependenciesConfig?
    public val tests: List<TestSuiteConfig>
}

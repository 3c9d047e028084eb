/*
 * Keys and option values the dependency extractor matches against the untyped build map.
 */
package com.android.tools.lightbuild.android

internal object AndroidDslNames {
    const val ANDROID = "android"
    const val DEPENDENCIES = "dependencies"
    const val TESTS = "tests"
    const val MAVEN = "maven"
    const val MODULE = "module"
    const val COMPILE = "compile"
    const val RUNTIME = "runtime"
    const val TYPE = "type"

    /**
     * The compile and runtime off values are equal, so the option key read decides which scope
     * they turn off.
     */
    const val COMPILE_OFF = "off"
    const val COMPILE_PUBLIC = "public"
    const val COMPILE_PRIVATE = "private"

    const val RUNTIME_OFF = "off"
    const val RUNTIME_PUBLIC = "public"

    const val TEST_FIXTURES_TYPE = "test-fixtures"
    const val TEST_FIXTURES_PREFIX = "testFixtures"

    internal const val KSP_PROCESSOR_TAG = "kspProcessors"
}

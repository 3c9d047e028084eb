package com.android.tools.lightbuild.android.gradle

/**
 * KSP dependency scopes for main, test and androidTest sources.
 */
val KSP_SCOPES = setOf("ksp", "kspTest", "kspAndroidTest")

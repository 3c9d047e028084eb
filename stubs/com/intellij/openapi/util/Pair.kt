// Stand-in for the host IDE's Pair; not the real IntelliJ platform class.
package com.intellij.openapi.util

data class Pair<A, B>(@JvmField val first: A, @JvmField val second: B)

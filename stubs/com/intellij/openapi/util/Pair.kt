// Stand-in for the host IDE's Pair; not the real IntelliJ platform class.
package com.intellij.openapi.util

data class Pair<A, B>(val first: A, val second: B)

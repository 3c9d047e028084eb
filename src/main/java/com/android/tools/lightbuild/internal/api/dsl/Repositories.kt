/*
 * Types a list of repository strings and adds no members beyond List.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface Repositories : List<String>

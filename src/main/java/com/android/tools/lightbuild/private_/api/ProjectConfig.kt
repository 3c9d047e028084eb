package com.android.tools.lightbuild.private_.api

/** The typed part of `project.lightbuild.yaml`; the rest is read from its raw map. */
public data class ProjectConfig(
  val modules: List<String> = emptyList(),
  val project: ProjectSection = ProjectSection(),
  /** `mavenCentral`, `google`, a URL, or a folder relative to the project. */
  val repositories: List<String> = listOf("mavenCentral", "google"),
)

public data class ProjectSection(val name: String = "")

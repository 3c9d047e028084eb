package org.melrator.ide.api

import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import java.nio.file.Path

/** A parsed module: its config, the plugins applied to it and its dependencies per scope. */
interface ModuleModel {
    val modulePath: Path
    val name: String
    val moduleConfig: ModuleConfig
    val rawConfig: Map<String, Any?>
    val plugins: PluginsModel
    val dependencies: List<ScopedDependenciesModel>
}

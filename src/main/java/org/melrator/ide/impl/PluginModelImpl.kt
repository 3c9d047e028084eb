/*
 * Plugin model whose platform flag is fixed at construction and returned unchanged.
 */
package org.melrator.ide.impl

import org.melrator.ide.api.PluginModel

class PluginModelImpl(
    override val id: String,
    private val isPlatformPlugin: Boolean
) : PluginModel {

    override fun isPlatformPlugin(): Boolean = isPlatformPlugin
}

/*
 * Plain holder pairing a platform string with a type string.
 */
package org.melrator.ide.impl

import org.melrator.ide.api.PlatformPluginModel

class PlatformPluginModelImpl(
    override val platform: String,
    override val type: String,
) : PlatformPluginModel

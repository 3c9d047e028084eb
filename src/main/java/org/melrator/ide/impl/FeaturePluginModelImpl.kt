/*
 * Holds a feature plug-in's id exactly as given, with no other behaviour.
 */
package org.melrator.ide.impl

import org.melrator.ide.api.FeaturePluginModel

class FeaturePluginModelImpl(override val id: String) : FeaturePluginModel

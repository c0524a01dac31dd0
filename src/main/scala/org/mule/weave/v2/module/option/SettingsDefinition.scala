package org.mule.weave.v2.module.option

/**
  * The options a Settings accepts, by name
  */
class SettingsDefinition(val definition: Map[String, ModuleOption]) {

  def getOption(name: String): Option[ModuleOption] = definition.get(name)
}

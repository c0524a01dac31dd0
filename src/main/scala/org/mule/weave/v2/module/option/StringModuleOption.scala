package org.mule.weave.v2.module.option

import org.mule.weave.v2.model.types.{StringType, Type}

/**
  * Setting that holds a text value. Values pass through unchanged, so a null default stays null
  */
case class StringModuleOption(name: String,
                              defaultValue: String = null,
                              simpleDescription: String = "",
                              isRequired: Boolean = false,
                              override val kind: Int = OptionKind.READER_WRITER,
                              override val descriptionUrl: String = "") extends ModuleOption {

  override val dataType: Type = StringType

  override def required: Boolean = isRequired
}

/*
 * ModuleOption describes one configurable setting of a data format module: its name, type,
 * default, allowed values and how a raw value becomes the stored setting. The description is
 * resolved once, on first use. The security and internal flags are mutable and set by marker
 * methods that return the same instance, so calls can be chained.
 */
package org.mule.weave.v2.module.option

import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.parser.location.{Location, UnknownLocation}

trait ModuleOption {
  private var _securityKind: Boolean = false
  private var _internal: Boolean = false

  def name: String

  def dataType: Type

  /**
   * Computed on first access and cached; a non-empty descriptionUrl wins over simpleDescription.
   */
  lazy val description = {
    if (descriptionUrl != null && !descriptionUrl.isEmpty) {
      DataFormat.docsFromResource(descriptionUrl)
    } else {
      simpleDescription
    }
  }

  def simpleDescription: String

  def descriptionUrl: String

  def defaultValue: Any

  def possibleValues: Set[_] = Set.empty

  def required: Boolean

  /**
   * Returns the input unchanged by default; subclasses override this to convert and validate.
   */
  def toSettingValue(v: Any, location: Location = UnknownLocation): Any = v

  def kind():Int = OptionKind.READER_WRITER

  def internal() = _internal

  def markAsInternal() = {
    _internal=true
    this
  }

  def isSecurityKind: Boolean = _securityKind

  def markAsSecurity(): ModuleOption = {
    _securityKind = true
    this
  }

  override def toString(): String = s"ModuleOption($name, $dataType, $description, $defaultValue, $possibleValues)"
}


object ModuleOption {
  /**
   * Lets an option stand where a (String, ModuleOption) pair is expected, for example Map(opt),
   * keyed by its name.
   */
  implicit def toTuple(opt: ModuleOption): (String, ModuleOption) = (opt.name, opt)
}

/*
 * Turns a raw setting value into an Option[Double] and rejects values outside the optional
 * minValue and maxValue bounds, reporting the given location. Missing values stay None and skip
 * the range checks.
 */
package org.mule.weave.v2.module.option

import org.mule.weave.v2.core.exception.InvalidNumberRangeException
import org.mule.weave.v2.model.types.{NumberType, Type}
import org.mule.weave.v2.model.values.math.{Number => DoubleValue}
import org.mule.weave.v2.parser.location.Location

/**
  * Setting that holds an optional double value, optionally bounded by a minimum and a maximum
  */
case class OptionalDoubleModuleOption(name: String,
                                      defaultValue: Option[Double] = None,
                                      simpleDescription: String = "",
                                      override val possibleValues: Set[Double] = Set(),
                                      required: Boolean = false,
                                      override val kind: Int = OptionKind.READER_WRITER,
                                      override val descriptionUrl: String = "",
                                      minValue: Option[Double] = None,
                                      maxValue: Option[Double] = None) extends ModuleOption {

  override val dataType: Type = NumberType

  override def toSettingValue(v: Any, location: Location): Any = {
    // A Double is kept as is and an engine Number is converted. Anything else is parsed from its
    // string form, so "2.5" gives 2.5 and non-numeric text throws NumberFormatException.
    def asDouble(o: Any) = o match {
      case v: Double      => v
      case v: DoubleValue => v.toDouble
      case a              => a.toString.toDouble
    }

    // An Option is unwrapped, and both null and None yield None.
    val doubleValue = v match {
      case op: Option[_] => if (op.isDefined) {
        Some(asDouble(op.get))
      } else {
        None
      }
      case null          => None
      case a             => Some(asDouble(a))
    }
    // The bounds are inclusive: with minValue 1.0, the value 1.0 passes and 0.5 throws.
    if (minValue.isDefined && doubleValue.isDefined && minValue.get > doubleValue.get) {
      throw new InvalidNumberRangeException(location, doubleValue.get, minValue, maxValue)
    }
    if (maxValue.isDefined && doubleValue.isDefined && maxValue.get < doubleValue.get) {
      throw new InvalidNumberRangeException(location, doubleValue.get, minValue, maxValue)
    }
    doubleValue
  }
}

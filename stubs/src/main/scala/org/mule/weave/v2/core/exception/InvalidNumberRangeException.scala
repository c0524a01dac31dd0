// Stand-in for the language library's exceptions (org.mule.weave.v2.core.exception): a number outside its allowed range.
package org.mule.weave.v2.core.exception

import org.mule.weave.v2.parser.location.Location

class InvalidNumberRangeException(val location: Location, val value: Double, val min: Option[Double], val max: Option[Double])
  extends RuntimeException(s"Value $value is not in range [${min.getOrElse("-Infinity")}, ${max.getOrElse("Infinity")}]")

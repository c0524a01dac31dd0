// Stand-in for the language library's numeric values (org.mule.weave.v2.model.values.math).
package org.mule.weave.v2.model.values.math

class Number(val toDouble: Double)

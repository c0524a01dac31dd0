// Stand-in for the language library's source locations (org.mule.weave.v2.parser.location). Lines and columns are 0-based.
package org.mule.weave.v2.parser.location

trait Location

object UnknownLocation extends Location

case class Position(index: Int, line: Int, column: Int) {
  def getIndex: Int = index
}

case class WeaveLocation(startPosition: Position, endPosition: Position) extends Location {
  def getStartPosition: Position = startPosition

  def getEndPosition: Position = endPosition
}

object WeaveLocation {
  val unknown: WeaveLocation = WeaveLocation(Position(-1, -1, -1), Position(-1, -1, -1))
}

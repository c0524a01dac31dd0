package org.mule.weave.v2.module.option

/**
  * Kinds of module options, as bit flags: an option applies to readers, writers or both
  */
object OptionKind {
  val READER: Int = 1
  val WRITER: Int = 2
  val READER_WRITER: Int = READER | WRITER

  def isReaderOption(kind: Int): Boolean = (kind & READER) != 0
}

// Stand-in for the language library's completion model (org.mule.weave.v2.completion): descriptions of the data formats.
package org.mule.weave.v2.completion

import org.mule.weave.v2.ts.WeaveType

case class DataFormatProperty(name: String, description: String, wtype: WeaveType)

case class DataFormatDescriptor(id: Option[String], mimeType: String, readerProperties: Array[DataFormatProperty], writerProperties: Array[DataFormatProperty])

/** Supplies the data formats a tooling service knows. */
trait DataFormatDescriptorProvider

// Stand-in for the language library's virtual file system (org.mule.weave.v2.editor): files the tooling reads by URL.
package org.mule.weave.v2.editor

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.WeaveResource

import scala.jdk.CollectionConverters._

trait VirtualFile {
  def url(): String

  def read(): String

  def getNameIdentifier(): NameIdentifier

  def asResource(): WeaveResource = WeaveResource(url(), read())
}

trait VirtualFileSystem {
  /** The file at the URL, or null if there is none. */
  def file(url: String): VirtualFile

  def listFiles(): java.util.Iterator[VirtualFile]
}

/** Asks the first file system, then the second; lists both. */
class CompositeFileSystem(first: VirtualFileSystem, second: VirtualFileSystem) extends VirtualFileSystem {
  override def file(url: String): VirtualFile = Option(first.file(url)).getOrElse(second.file(url))

  override def listFiles(): java.util.Iterator[VirtualFile] = (first.listFiles().asScala ++ second.listFiles().asScala).asJava
}

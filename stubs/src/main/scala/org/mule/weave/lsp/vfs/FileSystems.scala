// Stand-in for the language server's virtual file systems (org.mule.weave.lsp.vfs): project sources, dependency jars and custom loaders.
package org.mule.weave.lsp.vfs

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

import org.eclipse.lsp4j.FileChangeType
import org.mule.weave.extension.api.component.dependency.DependencyArtifact
import org.mule.weave.extension.api.filesystem.{VirtualFile => ApiVirtualFile}
import org.mule.weave.lsp.project.ProjectKind
import org.mule.weave.lsp.project.events._
import org.mule.weave.lsp.services.ToolingService
import org.mule.weave.lsp.services.events.{FileChangedEvent, OnFileChanged}
import org.mule.weave.lsp.utils.{InternalEventBus, URLUtils}
import org.mule.weave.lsp.vfs.events._
import org.mule.weave.lsp.vfs.resource.CustomLoaderResourceResolver
import org.mule.weave.v2.api.tooling.location.ResourceIdentifier
import org.mule.weave.v2.editor.{VirtualFile, VirtualFileSystem}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

import scala.jdk.CollectionConverters._
import scala.util.Using

/** `a/b/c.dwl` (a path below a root or a jar entry) is `a::b::c`. */
class JarFileNameIdentifierResolver {
  def resolve(relativePath: String): NameIdentifier = {
    val path = relativePath.replace('\\', '/').stripPrefix("/")
    val withoutExtension = path.lastIndexOf('.') match {
      case i if i > path.lastIndexOf('/') => path.substring(0, i)
      case _ => path
    }
    NameIdentifier(withoutExtension.split('/').mkString(NameIdentifier.SEPARATOR))
  }
}

/** The project's files under the structure's source folders; the text of open documents wins over the disk. */
class ProjectFileSystemService(resolver: JarFileNameIdentifierResolver) extends VirtualFileSystem with ToolingService {
  private val openDocuments = new ConcurrentHashMap[File, String]()
  @volatile private var projectKind: ProjectKind = _
  @volatile private var eventBus: InternalEventBus = _
  @volatile private var roots: Option[Seq[File]] = None

  override def initialize(kind: ProjectKind, bus: InternalEventBus): Unit = {
    projectKind = kind
    eventBus = bus
    bus.register(ProjectStructureChangedEvent.PROJECT_STRUCTURE_CHANGED, new OnProjectStructureChanged {
      override def onProjectStructureChanged(previous: _root_.org.mule.weave.extension.api.component.structure.WeaveProjectStructure,
                                             current: _root_.org.mule.weave.extension.api.component.structure.WeaveProjectStructure): Unit = roots = None
    })
    bus.register(FileChangedEvent.FILE_CHANGED_EVENT, new OnFileChanged {
      override def onFileChanged(uri: String, changeType: FileChangeType): Unit =
        URLUtils.toFile(uri).flatMap(projectFile).foreach(vf => changeType match {
          case FileChangeType.Created => eventBus.fire(new ProjectVirtualFileCreatedEvent(vf))
          case FileChangeType.Changed => if (!openDocuments.containsKey(vf.file)) eventBus.fire(new ProjectVirtualFileChangedEvent(vf))
          case FileChangeType.Deleted => eventBus.fire(new ProjectVirtualFileDeletedEvent(vf))
        })
    })
  }

  private def sourceRoots(): Seq[File] = roots.getOrElse {
    val found = projectKind.structure().modules().toSeq.flatMap(_.roots()).flatMap(_.sources()).map(_.getAbsoluteFile)
    roots = Some(found)
    found
  }

  private def projectFile(file: File): Option[ProjectVirtualFile] = {
    val absolute = file.getAbsoluteFile.toPath.normalize()
    sourceRoots().map(_.toPath.normalize()).find(absolute.startsWith).map(root =>
      new ProjectVirtualFile(this, absolute.toFile, resolver.resolve(root.relativize(absolute).toString)))
  }

  private[vfs] def contentOf(file: File): String =
    Option(openDocuments.get(file)).getOrElse(Files.readString(file.toPath, StandardCharsets.UTF_8))

  override def file(url: String): VirtualFile =
    URLUtils.toFile(url).flatMap(projectFile).filter(vf => openDocuments.containsKey(vf.file) || vf.file.isFile).orNull

  override def listFiles(): java.util.Iterator[VirtualFile] =
    sourceRoots().filter(_.isDirectory).flatMap(root => Using.resource(Files.walk(root.toPath))(_.iterator().asScala
      .filter(Files.isRegularFile(_)).map(p => projectFile(p.toFile).get: VirtualFile).toList)).iterator.asJava

  /** The client opened or edited the document: its text now wins over the file on disk. */
  def update(uri: String, content: String): Unit = URLUtils.toFile(uri).flatMap(projectFile).foreach(vf => {
    openDocuments.put(vf.file, content)
    eventBus.fire(new ProjectVirtualFileChangedEvent(vf))
  })

  /** The client closed the document: the file on disk counts again, and a document never saved is gone. */
  def closed(uri: String): Unit = URLUtils.toFile(uri).flatMap(projectFile).foreach(vf =>
    if (openDocuments.remove(vf.file) != null)
      eventBus.fire(if (vf.file.isFile) new ProjectVirtualFileChangedEvent(vf) else new ProjectVirtualFileDeletedEvent(vf)))
}

class ProjectVirtualFile(fs: ProjectFileSystemService, val file: File, nameIdentifier: NameIdentifier) extends VirtualFile {
  override def url(): String = URLUtils.toLSPUrl(file)

  override def read(): String = fs.contentOf(file)

  override def getNameIdentifier(): NameIdentifier = nameIdentifier

  override def toString: String = url()
}

/** The .dwl entries of one dependency jar. */
class ArtifactVirtualFileSystem(val artifactId: String, jar: File, resolver: JarFileNameIdentifierResolver) extends VirtualFileSystem {
  private val prefix = "jar:" + URLUtils.toLSPUrl(jar) + "!/"

  private val files: Map[String, VirtualFile] = Using.resource(new ZipFile(jar))(_.entries().asScala
    .filter(e => !e.isDirectory && e.getName.endsWith(".dwl")).map(_.getName).toList)
    .map(entry => prefix + entry -> new JarVirtualFile(entry)).toMap

  class JarVirtualFile(entry: String) extends VirtualFile {
    override def url(): String = prefix + entry

    override def read(): String =
      Using.resource(new ZipFile(jar))(zip => new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8))

    override def getNameIdentifier(): NameIdentifier = resolver.resolve(entry)

    override def toString: String = url()
  }

  override def file(url: String): VirtualFile = files.get(url).orNull

  override def listFiles(): java.util.Iterator[VirtualFile] = files.valuesIterator.asJava
}

/** The dependency jars: loaded on DependencyArtifactResolvedEvent, dropped on DependencyArtifactRemovedEvent. */
class LibrariesVirtualFileSystem(resolver: JarFileNameIdentifierResolver) extends VirtualFileSystem with ToolingService {
  private val libraries = new ConcurrentHashMap[File, ArtifactVirtualFileSystem]()

  private def id(a: DependencyArtifact): String =
    Seq(a.groupId(), a.artifactId(), a.extension(), a.classifier(), a.version()).filter(_ != null).mkString(":")

  override def initialize(kind: ProjectKind, bus: InternalEventBus): Unit = {
    bus.register(DependencyArtifactResolvedEvent.ARTIFACT_RESOLVED, new OnDependencyArtifactResolved {
      override def onArtifactsResolved(artifacts: Array[DependencyArtifact]): Unit = {
        val added = artifacts.filter(a => a.file() != null && a.file().isFile && a.file().getName.endsWith(".jar"))
          .map(a => libraries.computeIfAbsent(a.file().getAbsoluteFile, f => new ArtifactVirtualFileSystem(id(a), f, resolver)))
        if (added.nonEmpty) bus.fire(new LibrariesAddedEvent(added))
      }
    })
    bus.register(DependencyArtifactRemovedEvent.ARTIFACT_REMOVED, new OnDependencyArtifactRemoved {
      override def onArtifactsRemoved(artifacts: Array[DependencyArtifact]): Unit = {
        val removed = artifacts.filter(_.file() != null).flatMap(a => Option(libraries.remove(a.file().getAbsoluteFile)))
        if (removed.nonEmpty) bus.fire(new LibrariesRemovedEvent(removed))
      }
    })
  }

  override def file(url: String): VirtualFile = libraries.values().asScala.iterator.map(_.file(url)).find(_ != null).orNull

  override def listFiles(): java.util.Iterator[VirtualFile] = libraries.values().asScala.iterator.flatMap(_.listFiles().asScala).asJava
}

/** Modules of a custom loader (java, jsonschema, xmlschema); this stand-in resolves none of them. */
class CustomLoaderVirtualFileSystem(resolver: CustomLoaderResourceResolver, eventBus: InternalEventBus) extends VirtualFileSystem {
  override def file(url: String): VirtualFile = null

  override def listFiles(): java.util.Iterator[VirtualFile] = java.util.Collections.emptyIterator()
}

/** Shows a file of the tooling as the extension API's VirtualFile. */
case class VirtualFileAdapter(file: VirtualFile) extends ApiVirtualFile {
  override def resourceIdentifier(): ResourceIdentifier = file.getNameIdentifier()
}

object VirtualFileAdapter {
  /** null for an unknown file. */
  def apply(file: VirtualFile): VirtualFileAdapter = if (file == null) null else new VirtualFileAdapter(file)
}

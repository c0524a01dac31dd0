// Stand-in for the language server's project model (org.mule.weave.lsp.project): project kinds, their context and factory.
package org.mule.weave.lsp.project

import java.io.File

import org.mule.dx.platform.api.project.Project
import org.mule.weave.extension.api.component.builder.WeaveBuildComponent
import org.mule.weave.extension.api.component.dependency.WeaveDependencyComponent
import org.mule.weave.extension.api.component.metadata.WeaveMetadataProviderComponent
import org.mule.weave.extension.api.component.structure.WeaveProjectStructure
import org.mule.weave.extension.api.extension.action.WeaveCodeActionProvider
import org.mule.weave.extension.api.extension.annotations.WeaveAnnotationProcessorBinding
import org.mule.weave.extension.api.extension.validation.WeaveValidator
import org.mule.weave.extension.api.project.ProjectMetadata
import org.mule.weave.lsp.extension.protocol.DataWeaveProtocolClient
import org.mule.weave.lsp.jobs.JobManagerService
import org.mule.weave.lsp.project.components.SampleDataComponent
import org.mule.weave.lsp.services.{ClientLoggerFactory, ToolingService, WorkspaceEditService}
import org.mule.weave.lsp.utils.{InternalEventBus, URLUtils}
import org.mule.weave.v2.editor.VirtualFileSystem

trait ProjectKind {
  def vfs(): VirtualFileSystem

  def toolingService[T <: ToolingService](toolingService: Class[T]): T

  def project(): Project

  def projectMetadata(): ProjectMetadata

  def eventBus(): InternalEventBus

  def initialize(): Unit

  def initialized(): Unit

  def shutdown(): Unit

  def isStarted(): Boolean

  def structure(): WeaveProjectStructure

  def customAnnotations(): Array[WeaveAnnotationProcessorBinding]

  def customCodeActions(): Array[WeaveCodeActionProvider]

  def customValidators(): Array[WeaveValidator]

  def dependencyManager(): WeaveDependencyComponent

  def buildManager(): WeaveBuildComponent

  def sampleDataManager(): SampleDataComponent

  def metadataProvider(): WeaveMetadataProviderComponent

  /** True when the uri lies in a source or resource folder of the project's structure. */
  def isProjectFile(uri: String): Boolean =
    structure().modules().exists(_.roots().exists(r => (r.sources() ++ r.resources()).exists(f => URLUtils.isChildOf(uri, f))))

  def getWeaveVersion(): String = dependencyManager().dwVersion()
}

trait ProjectKindFactory {
  def createKind(context: ProjectKindContext): Option[ProjectKind]

  def createDefaultProjectKind(context: ProjectKindContext): ProjectKind
}

/** What the server hands to the factory for one workspace folder. */
class ProjectKindContext(metadata: ProjectMetadata, protocolClient: DataWeaveProtocolClient, clientLoggerFactory: ClientLoggerFactory,
                         jobs: JobManagerService, workspaceEdits: WorkspaceEditService) {
  def projectMetadata(): ProjectMetadata = metadata

  def client(): DataWeaveProtocolClient = protocolClient

  def loggerFactory(): ClientLoggerFactory = clientLoggerFactory

  def jobManagerService(): JobManagerService = jobs

  def workspaceEditService(): WorkspaceEditService = workspaceEdits
}

/** A workspace folder with its settings. */
class DefaultProjectMetadata(folder: File, projectSettings: Settings) extends ProjectMetadata {
  override def home(): File = folder

  override def settings(): Settings = projectSettings

  override def toString: String = s"ProjectMetadata($folder)"
}

/** Gives the Maven coordinate (group:artifact:version) of one module for a project. */
trait MavenArtifactIdResolver {
  def artifactName(metadata: ProjectMetadata): String
}

object WeaveArtifacts {
  val GROUP_ID = "org.mule.weave"

  private def languageModule(artifactId: String): MavenArtifactIdResolver =
    m => s"$GROUP_ID:$artifactId:${m.settings().wlangVersion().value()}"

  val BASIC_MODULES: Array[MavenArtifactIdResolver] = Array(languageModule("wlang"))
  val NATIVE_MODULES: Array[MavenArtifactIdResolver] = BASIC_MODULES :+ languageModule("native-modules")
  val BAT_MODULES: Array[MavenArtifactIdResolver] = BASIC_MODULES :+ ((m: ProjectMetadata) => s"$GROUP_ID:bat-modules:${m.settings().batVersion().value()}")
}

// Stand-in for the language server's project creation (org.mule.weave.lsp.project.commands): writes a new DW library project.
package org.mule.weave.lsp.project.commands

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import org.mule.weave.lsp.utils.WeaveDirectoryUtils

case class ProjectCreationInfo(groupId: String, artifactId: String, version: String, projectName: String, location: Path,
                               createSourceFolders: Boolean, createTestFolders: Boolean)

class DefaultProjectCreator {
  /** Writes `<location>/<artifactId>` with its pom and folders and returns that folder. */
  def create(info: ProjectCreationInfo): Path = {
    val home = info.location.resolve(info.artifactId)
    if (Files.exists(home)) throw new IllegalStateException(s"Folder already exists: $home")
    Files.createDirectories(home)
    Files.writeString(home.resolve("pom.xml"), pom(info), StandardCharsets.UTF_8)
    if (info.createSourceFolders) {
      Files.createDirectories(home.resolve("src/main/dw"))
      Files.createDirectories(home.resolve("src/main/resources"))
    }
    if (info.createTestFolders) {
      Files.createDirectories(home.resolve("src/test").resolve(WeaveDirectoryUtils.DWTest_FOLDER))
      Files.createDirectories(home.resolve("src/test").resolve(WeaveDirectoryUtils.DW_TEST_RESOURCES))
    }
    home
  }

  private def xml(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

  private def pom(info: ProjectCreationInfo): String =
    s"""<?xml version="1.0" encoding="UTF-8"?>
       |<project xmlns="http://maven.apache.org/POM/4.0.0" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
       |         xsi:schemaLocation="http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd">
       |  <modelVersion>4.0.0</modelVersion>
       |  <groupId>${xml(info.groupId)}</groupId>
       |  <artifactId>${xml(info.artifactId)}</artifactId>
       |  <version>${xml(info.version)}</version>
       |  <packaging>dw-library</packaging>
       |  <name>${xml(info.projectName)}</name>
       |</project>
       |""".stripMargin
}

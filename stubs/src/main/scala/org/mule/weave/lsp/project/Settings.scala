// Stand-in for the language server's project settings (org.mule.weave.lsp.project): defaults overridden by the client's configuration.
package org.mule.weave.lsp.project

import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

import com.google.gson.JsonObject
import org.mule.weave.extension.api.project.WeaveProjectSettings
import org.mule.weave.extension.api.project.WeaveProjectSettings.{OptionalStringSetting, StringSetting}

import scala.jdk.CollectionConverters._

class Settings extends WeaveProjectSettings {

  import Settings._

  private val values = new ConcurrentHashMap[String, String](DEFAULTS.asJava)

  private def setting(name: String): StringSetting = new StringSetting {
    override def value(): String = values.get(name)

    override def intValue(): Int = value().trim.toInt

    override def booleanValue(): Boolean = value().trim.toBoolean

    override def toString: String = s"$name=${value()}"
  }

  override def wlangVersion(): StringSetting = setting(WLANG_VERSION_PROP_NAME)

  override def languageLevelVersion(): StringSetting = setting(LANGUAGE_LEVEL_PROP_NAME)

  override def validationLevel(): StringSetting = setting(VALIDATION_LEVEL_PROP_NAME)

  override def enableSemanticTestIndexer(): StringSetting = setting(SEMANTIC_TEST_INDEXER_PROP_NAME)

  override def batVersion(): StringSetting = setting(BAT_VERSION_PROP_NAME)

  override def batWrapperVersion(): StringSetting = setting(BAT_WRAPPER_VERSION_PROP_NAME)

  override def previewTimeout(): StringSetting = setting(PREVIEW_TIMEOUT_PROP_NAME)

  override def useLiteralOnInsertType(): StringSetting = setting(USE_LITERAL_ON_INSERT_PROP_NAME)

  override def scaffoldingElementNumber(): StringSetting = setting(SCAFFOLDING_ELEMENT_NUMBER_PROP_NAME)

  override def testRunnerEnvVarFileName(): StringSetting = setting(TEST_RUNNER_ENV_FILE_PROP_NAME)

  override def agentFolder(): OptionalStringSetting = () => Optional.ofNullable(values.get(AGENT_FOLDER_PROP_NAME)).filter(!_.isBlank)

  /**
   * Takes the known names from a configuration object (a gson JsonObject as lsp4j gives it, or a
   * java Map) and returns the names whose value changed.
   */
  def update(configuration: Any): Array[String] = {
    val configured: Map[String, String] = configuration match {
      case json: JsonObject => json.entrySet().asScala.collect {
        case e if e.getValue.isJsonPrimitive => e.getKey -> e.getValue.getAsString
      }.toMap
      case map: java.util.Map[_, _] => map.asScala.collect { case (k, v) if v != null => String.valueOf(k) -> String.valueOf(v) }.toMap
      case _ => Map.empty
    }
    configured.filter { case (name, value) => DEFAULTS.contains(name) && values.get(name) != value }
      .map { case (name, value) => values.put(name, value); name }.toArray.sorted
  }
}

object Settings {
  val WLANG_VERSION_PROP_NAME = "wlangVersion"
  val LANGUAGE_LEVEL_PROP_NAME = "languageLevel"
  val VALIDATION_LEVEL_PROP_NAME = "validationLevel"
  val SEMANTIC_TEST_INDEXER_PROP_NAME = "enableSemanticTestIndexer"
  val BAT_VERSION_PROP_NAME = "batVersion"
  val BAT_WRAPPER_VERSION_PROP_NAME = "batWrapperVersion"
  val PREVIEW_TIMEOUT_PROP_NAME = "previewTimeout"
  val USE_LITERAL_ON_INSERT_PROP_NAME = "useLiteralOnInsertType"
  val SCAFFOLDING_ELEMENT_NUMBER_PROP_NAME = "scaffoldingElementNumber"
  val TEST_RUNNER_ENV_FILE_PROP_NAME = "testRunnerEnvVarFileName"
  val AGENT_FOLDER_PROP_NAME = "agentFolder"

  val DEFAULTS: Map[String, String] = Map(
    WLANG_VERSION_PROP_NAME -> "2.9.0",
    LANGUAGE_LEVEL_PROP_NAME -> "2.9.0",
    VALIDATION_LEVEL_PROP_NAME -> "type",
    SEMANTIC_TEST_INDEXER_PROP_NAME -> "false",
    BAT_VERSION_PROP_NAME -> "1.0.0",
    BAT_WRAPPER_VERSION_PROP_NAME -> "1.0.0",
    PREVIEW_TIMEOUT_PROP_NAME -> "10000",
    USE_LITERAL_ON_INSERT_PROP_NAME -> "false",
    SCAFFOLDING_ELEMENT_NUMBER_PROP_NAME -> "5",
    TEST_RUNNER_ENV_FILE_PROP_NAME -> "dwtest-env.properties",
    AGENT_FOLDER_PROP_NAME -> "")

  /** Settings with the defaults, then the given configuration. */
  def apply(configuration: Any): Settings = {
    val settings = new Settings
    settings.update(configuration)
    settings
  }
}

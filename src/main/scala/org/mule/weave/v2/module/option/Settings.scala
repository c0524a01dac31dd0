/*
 * Keeps a module's option definitions and the values configured for them, and checks every write
 * against those definitions. settingsOptions builds the definition lazily from loadSettingsOptions
 * and passes it to initSettings, which sends each option's default through writeSettingsValue. set
 * records the raw value and sends a normalized copy through the same hook. Subclasses override
 * that hook to intercept their own property. ConfigurableSchemaSetting turns its property into a
 * Result (not set, not found, or the schema bytes) that dumpSchema can write to disk. initSettings
 * or settingsOptions must run before set, because writeSettingsValue reads the definition.
 */
package org.mule.weave.v2.module.option

import org.mule.weave.v2.core.util.CollectionHelper
import org.mule.weave.v2.io.IOHelper
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.ConfigurableSchemaSetting.Result
import org.mule.weave.v2.module.option.ConfigurableSchemaSetting.SchemaNotFound
import org.mule.weave.v2.module.option.ConfigurableSchemaSetting.SchemaNotSet
import org.mule.weave.v2.module.option.ConfigurableSchemaSetting.SchemaResult
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import java.nio.file.Files
import scala.collection.mutable
import scala.language.implicitConversions
import org.mule.weave.v2.parser.location.Location
import org.mule.weave.v2.parser.location.UnknownLocation

trait Settings {

  /**
   * Holds only values passed to set, stored as given; defaults written by initSettings never land
   * here.
   */
  private val _configuredSettings = mutable.HashMap[String, Any]()
  /**
   * Stays null until initSettings runs, and settingsOptions treats that null as the cue to build
   * the definition.
   */
  private var _settingsDefinition: SettingsDefinition = _

  def initSettings(settingsDefinition: SettingsDefinition): Unit = {
    _settingsDefinition = settingsDefinition
    val options = settingsDefinition.definition.valuesIterator
    while (options.hasNext) {
      val option = options.next
      // Defaults go through the overridable hook, so an override such as ConfigurableSchemaSetting
      // also reacts to the converted default value.
      writeSettingsValue(option.name, option.toSettingValue(option.defaultValue))
    }
  }

  def settingsOptions(): SettingsDefinition = {
    if (_settingsDefinition == null) {
      initSettings(new SettingsDefinition(loadSettingsOptions()))
    }
    _settingsDefinition
  }

  def loadSettingsOptions(): Map[String, ModuleOption] = Map.empty

  /**
   * Only names given through set appear here, so an option left at its default is absent.
   */
  def settingsValues(): Map[String, Any] = CollectionHelper.wrapMutableMap(_configuredSettings)

  /**
   * A name missing from the definition yields false instead of throwing.
   */
  def isReaderSetting(name: String): Boolean = {
    val maybeOption = settingsOptions().getOption(name)
    if (maybeOption.isDefined) {
      OptionKind.isReaderOption(maybeOption.get.kind)
    } else {
      false
    }
  }

  def set(settingName: String, value: Any): Unit = {
    _configuredSettings += ((settingName, value))
    // Any CharSequence, such as a StringBuilder, is handed on as a String, which lets overrides
    // cast with asInstanceOf[String].
    writeSettingsValue(settingName, value match {
      case cs: CharSequence => cs.toString
      case a => a
    })
  }

  protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    // The base hook only validates: an unknown name throws and lists every defined option name,
    // and a known name stores nothing.
    if (!_settingsDefinition.definition.contains(settingName)) {
      throw new RuntimeException(s"Couldn't find setter for property: '$settingName' with type: '${value.getClass.getSimpleName}' available options are: ${_settingsDefinition.definition.keySet.mkString(",")}")
    }

  }

}

object EmptySettings extends Settings {
  override def loadSettingsOptions(): Map[String, ModuleOption] = Map()
}

object Settings {

  implicit def toTuple(opt: ModuleOption): (String, ModuleOption) = {
    (opt.name, opt)
  }

  val none_value: String = "none"

}

object ClassUtils {

  /**
   * Maps each Scala primitive class to its java.lang box, for example classOf[Int] to Integer.
   */
  val primitivesMap = Map[Class[_], Class[_]](classOf[Boolean] -> classOf[java.lang.Boolean],
    classOf[Byte] -> classOf[java.lang.Byte],
    classOf[Short] -> classOf[java.lang.Short],
    classOf[Char] -> classOf[java.lang.Character],
    classOf[Int] -> classOf[java.lang.Integer],
    classOf[Long] -> classOf[java.lang.Long],
    classOf[Float] -> classOf[java.lang.Float],
    classOf[Double] -> classOf[java.lang.Double])

  /**
   * Resolve the class that presents the given primitive class.
   *
   * @param cl The class to check.
   * @return The original class is not a primitive type otherwise the boxed class.
   */
  def boxPrimitiveClass(cl: Class[_]): Class[_] = {
    primitivesMap.getOrElse(cl, cl)
  }
}

trait SchemaStreamAwareSetting extends Settings {

  def schemaPath: Option[String]

  /**
   * Tries three lookups in order: class-relative with the path as given, then the class loader,
   * then the context class loader. The last two strip a leading slash, so "/a/b.ffd" becomes
   * "a/b.ffd". If all three fail it throws, and the caller must close the returned stream.
   */
  def schemaStream(): Option[InputStream] = {

    val pathOpt = schemaPath
    if (pathOpt.isDefined) {
      val path = pathOpt.get
      val stream = getClass.getResourceAsStream(path) match {
        case null =>
          val relPath = if (path.startsWith("/")) path.substring(1) else path
          getClass.getClassLoader.getResourceAsStream(relPath) match {
            case null =>
              Thread.currentThread().getContextClassLoader.getResourceAsStream(relPath) match {
                case null =>
                  throw new IllegalArgumentException(s"file $path not found on any classpath")
                case stream => stream
              }
            case stream => stream
          }
        case stream => stream
      }
      Some(stream)
    } else {
      None
    }

  }
  
  def  dumpFlatFileSchema(dumpFolder: File, ctx: EvaluationContext, schemaName: String)
}

trait ConfigurableSchemaSetting extends Settings {

  val CLASSPATH_PREFIX = "classpath://"

  /**
   * Stays None until the schema property is written; afterwards it holds the outcome of that
   * write.
   */
  var schema: Option[Result] = None

  val schemaExtension: String
  val propertyName: String

  def dataFormat: DataFormat[_, _]

  def schemaUrlDescriptionUrl: String

  /**
   * Adds a required, security-marked string option named propertyName to whatever the parent trait
   * supplies.
   */
  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    var map = super.loadSettingsOptions()
    map += ModuleOption.toTuple(StringModuleOption(propertyName, isRequired = true, descriptionUrl = schemaUrlDescriptionUrl)
      .markAsSecurity())
    map
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    // This property bypasses the base check, and a null value records SchemaNotSet without any
    // lookup.
    if (settingName == propertyName) {
      if (value == null) {
        schema = Some(SchemaNotSet(UnknownLocation))
      } else {
        val schemaUrl = value.asInstanceOf[String]
        schema = Some(loadSchema(schemaUrl))
      }
    } else {
      super.writeSettingsValue(settingName, value)
    }
  }

  def dumpSchema(dumpFolder: File, schemaBaseName: String): Unit = {
    val schemaName = schemaBaseName ++ schemaExtension
    schema match {
      case Some(SchemaResult(result)) =>
        val dumpSchemaFile = new File(dumpFolder, schemaName)
        val content = new ByteArrayInputStream(result)
        try {
          // Only a SchemaResult is written, and Files.copy throws if the target file already
          // exists.
          Files.copy(content, dumpSchemaFile.toPath)
        } finally {
          content.close()
        }
      case _ =>

    }
  }

  private def loadSchema(schemaUrl: String): Result = {
    if (schemaUrl != null && schemaUrl.nonEmpty) {
      val stream = if (schemaUrl.contains("://")) {
        if (schemaUrl.startsWith(CLASSPATH_PREFIX)) {
          val resourcePath = schemaUrl.substring(CLASSPATH_PREFIX.length)
          lookupInClassloader(resourcePath)
        } else {
          try {
            val url = new URL(schemaUrl)
            url.openStream()
          } catch {
            case _: Throwable =>
              null
          }
        }
      } else {
        lookupInClassloader(schemaUrl)
      }
      if (stream != null) {
        try {
          // The stream is read fully and then closed, so a Result never holds an open resource.
          SchemaResult(IOHelper.toByteArray(stream))
        } finally {
          stream.close()
        }
      } else {
        SchemaNotFound(UnknownLocation, schemaUrl)
      }
    } else {
      // A null or empty value gives SchemaNotSet, not SchemaNotFound.
      SchemaNotSet(UnknownLocation)
    }
  }

  def lookupInClassloader(path: String): InputStream = {
    // Checks the context class loader first, then the loader of this class, and returns null when
    // neither finds the path.
    val pathResource = Thread.currentThread().getContextClassLoader.getResourceAsStream(path)
    Option(pathResource).getOrElse(getClass.getClassLoader.getResourceAsStream(path))
  }
}

object ConfigurableSchemaSetting {

  sealed trait Result

  case class SchemaNotSet(location: Location) extends Result

  case class SchemaNotFound(location: Location, path: String) extends Result

  case class SchemaResult(result: Array[Byte]) extends Result

}

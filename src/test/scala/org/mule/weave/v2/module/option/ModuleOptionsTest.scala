/*
 * Exercises module options and settings through small test doubles kept in the companion object.
 * One group checks how an optional double option converts and bounds its input, and how settings
 * start from their defaults, record what is set by name and reject unknown names. The rest checks
 * how a schema location resolves, is dumped and is looked up as a stream across class loaders, and
 * where an option's description comes from. The schema tests compare against the bytes of one
 * classpath resource. The only shared state is the thread's context class loader, which the stream
 * test swaps and then restores.
 */
package org.mule.weave.v2.module.option

import java.io.File
import java.net.URLClassLoader
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mule.weave.v2.core.exception.InvalidNumberRangeException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.math.{Number => DoubleValue}
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.ConfigurableSchemaSetting.{Result, SchemaNotFound, SchemaNotSet, SchemaResult}
import org.mule.weave.v2.parser.location.UnknownLocation

class ModuleOptionsTest {
  import ModuleOptionsTest._

  private val Schema = "org/mule/weave/v2/module/option/module-option-schema.xsd"
  /**
   * Lazy, so the resource is read only when a schema test needs it; a missing resource gives a
   * null stream and fails here with a NullPointerException.
   */
  private lazy val schemaBytes = getClass.getClassLoader.getResourceAsStream(Schema).readAllBytes()

  /**
   * Loads the option definitions first and then sets schemaUrl, so each schema test starts from
   * settings prepared the same way.
   */
  private def schemaSettings(value: Any): SchemaSettings = {
    val settings = new SchemaSettings
    settings.settingsOptions()
    settings.set("schemaUrl", value)
    settings
  }

  @Test
  def doubleOptionTakesOptionsNullNumbersAndTextWithinInclusiveBounds(): Unit = {
    // Bounds are inclusive: 1 and "0" sit on the edges and pass, while -0.1 and 1.5 fall outside
    // and throw.
    val ratio = OptionalDoubleModuleOption("ratio", minValue = Some(0.0), maxValue = Some(1.0))
    assertEquals(Some(0.5), ratio.toSettingValue(Some(0.5)))
    assertEquals(None, ratio.toSettingValue(None))
    // A null input is expected to give None, like None itself, rather than an exception.
    assertEquals(None, ratio.toSettingValue(null))
    // A weave math Number converts to its double, so 0.25 becomes Some(0.25).
    assertEquals(Some(0.25), ratio.toSettingValue(new DoubleValue(0.25)))
    assertEquals(Some(1.0), ratio.toSettingValue(1))
    // Text is parsed as a number; "half" can't be parsed, and the NumberFormatException reaches
    // the caller instead of becoming a range error.
    assertEquals(Some(0.0), ratio.toSettingValue("0"))
    assertThrows(classOf[NumberFormatException], () => ratio.toSettingValue("half"))
    assertThrows(classOf[InvalidNumberRangeException], () => ratio.toSettingValue(Some(-0.1)))
    assertThrows(classOf[InvalidNumberRangeException], () => ratio.toSettingValue(1.5))
    // With only maxValue set there is no lower bound, so -7.0 passes.
    assertEquals(Some(-7.0), OptionalDoubleModuleOption("free", maxValue = Some(1.0)).toSettingValue(-7.0))
  }

  @Test
  def settingsStartFromDefaultsAndRejectUnknownNames(): Unit = {
    val settings = new FormatSettings
    // ratio has the default READER_WRITER kind and counts as a reader setting; encoding is WRITER
    // only; indent is undefined and gives false rather than an error.
    assertTrue(settings.isReaderSetting("ratio"))
    assertFalse(settings.isReaderSetting("encoding"))
    assertFalse(settings.isReaderSetting("indent"))
    // values already holds both defaults, so the defaults pass through writeSettingsValue when the
    // options load, while settingsValues() stays empty until something is set by name.
    assertEquals(Map("encoding" -> "UTF-8", "ratio" -> Some(0.5)), settings.values)
    assertEquals(Map(), settings.settingsValues())

    // A StringBuilder is given and the stored value equals the String "ASCII", so it is converted
    // to text on the way in.
    settings.set("encoding", new java.lang.StringBuilder("ASCII"))
    assertEquals("ASCII", settings.values("encoding"))
    assertEquals(Set("encoding"), settings.settingsValues().keySet)
    // An undefined name throws, and the message names the value's type and the defined options
    // joined by commas.
    val error = assertThrows(classOf[RuntimeException], () => settings.set("indent", true))
    assertEquals("Couldn't find setter for property: 'indent' with type: 'Boolean' available options are: encoding,ratio", error.getMessage)
  }

  @Test
  def schemaLoadsFromClasspathUrlOrPlainPath(@TempDir dir: Path): Unit = {
    // The file: uri of a temp copy is the second of the three forms tried below.
    val url = Files.write(dir.resolve("s.xsd"), schemaBytes).toUri.toString
    // Each form must give a SchemaResult with exactly the resource bytes; anything else fails,
    // naming the value that produced it.
    for (value <- Seq("classpath://" + Schema, url, Schema)) schemaSettings(value).schema match {
      case Some(SchemaResult(bytes)) => assertArrayEquals(schemaBytes, bytes, value)
      case other => fail(s"$value gave $other")
    }
  }

  @Test
  def schemaNotSetOrNotFound(): Unit = {
    // An unset property and an empty string both count as not set, with UnknownLocation as the
    // location.
    val unset: Option[Result] = Some(SchemaNotSet(UnknownLocation))
    val settings = new SchemaSettings
    settings.settingsOptions()
    assertEquals(unset, settings.schema)
    assertEquals(unset, schemaSettings("").schema)
    // A missing classpath resource, an unknown scheme and a missing bare path all give
    // SchemaNotFound carrying the value as given.
    for (missing <- Seq("classpath://missing.xsd", "nowhere://missing.xsd", "missing.xsd"))
      assertEquals(Some(SchemaNotFound(UnknownLocation, missing)), schemaSettings(missing).schema)
  }

  @Test
  def dumpSchemaWritesOnlyALoadedSchema(@TempDir dir: Path): Unit = {
    // Nothing is written for a schema that wasn't found; had it been dumped, the file would be
    // missing.xsd, which is checked to be absent below.
    schemaSettings("missing.xsd").dumpSchema(dir.toFile, "missing")
    // The name plus schemaExtension gives dumped.xsd, which is compared byte for byte with the
    // resource.
    schemaSettings(Schema).dumpSchema(dir.toFile, "dumped")
    assertArrayEquals(schemaBytes, Files.readAllBytes(dir.resolve("dumped.xsd")))
    assertFalse(Files.exists(dir.resolve("missing.xsd")))
  }

  @Test
  def schemaStreamLooksUpClassThenLoaderThenContextLoader(@TempDir dir: Path): Unit = {
    // Writes "context" at three paths that only the context loader below can see; two of them also
    // hold the real schema on the test classpath, so the text read shows which lookup answered.
    for (path <- Seq("module-option-schema.xsd", Schema, "context-only.xsd")) {
      Files.createDirectories(dir.resolve(path).getParent)
      Files.writeString(dir.resolve(path), "context")
    }
    def read(path: String) = new String(new StreamSettings(Some(path)).schemaStream().get.readAllBytes(), UTF_8)
    val previous = Thread.currentThread().getContextClassLoader
    // With a null parent this loader sees only the temp dir, so the text "context" can come only
    // from it.
    val context = new URLClassLoader(Array(dir.toUri.toURL), null)
    Thread.currentThread().setContextClassLoader(context)
    try {
      // The bare name resolves next to the class's package and gives the real schema rather than
      // the "context" copy, so the class lookup runs first.
      assertEquals(new String(schemaBytes, UTF_8), read("module-option-schema.xsd"))
      // The full path is found by a class loader before the context loader's copy is reached.
      assertEquals(new String(schemaBytes, UTF_8), read(Schema))
      // Only the context loader holds this file, so it is searched last.
      assertEquals("context", read("/context-only.xsd"))
      assertEquals(None, new StreamSettings(None).schemaStream())
      // A path found nowhere throws, and the message repeats the path as given.
      val error = assertThrows(classOf[IllegalArgumentException], () => new StreamSettings(Some("/missing.xsd")).schemaStream())
      assertEquals("file /missing.xsd not found on any classpath", error.getMessage)
    } finally {
      // Runs even when an assertion fails, so later tests on this thread keep their loader; the
      // temp loader is then closed.
      Thread.currentThread().setContextClassLoader(previous)
      context.close()
    }
  }

  @Test
  def descriptionComesFromDescriptionUrlOverSimpleDescription(): Unit = {
    val doc = "org/mule/weave/v2/module/option/module-option-doc.md"
    // With a descriptionUrl, the description is that resource's text, trailing newline included,
    // and simpleDescription is ignored.
    assertEquals("The ratio of the sample, from 0 to 1.\n", StringModuleOption("ratio", simpleDescription = "Ratio", descriptionUrl = doc).description)
    // With the default empty descriptionUrl, simpleDescription is used.
    assertEquals("Ratio", StringModuleOption("ratio", simpleDescription = "Ratio").description)
  }
}

/**
 * Test doubles that override only what these tests touch.
 */
object ModuleOptionsTest {
  /** A format's settings, keeping each written value as readers and writers keep theirs. */
  class FormatSettings extends Settings {
    /**
     * Each value that reaches writeSettingsValue, defaults included, keyed by name; a later write
     * to the same name replaces the earlier one.
     */
    var values: Map[String, Any] = Map()

    override def loadSettingsOptions(): Map[String, ModuleOption] =
      // encoding is writer-only with default "UTF-8"; ratio keeps the default reader-and-writer
      // kind with default Some(0.5).
      Map[String, ModuleOption](StringModuleOption("encoding", "UTF-8", kind = OptionKind.WRITER), OptionalDoubleModuleOption("ratio", Some(0.5)))

    override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
      // The base write still runs before the copy is kept here.
      super.writeSettingsValue(settingName, value)
      values += settingName -> value
    }
  }

  class SchemaSettings extends ConfigurableSchemaSetting {
    /**
     * Appended to the name given to dumpSchema to form the file name.
     */
    override val schemaExtension: String = ".xsd"
    /**
     * The setting name under which schemaSettings stores the schema location.
     */
    override val propertyName: String = "schemaUrl"

    override def dataFormat: DataFormat[_, _] = null

    override def schemaUrlDescriptionUrl: String = ""
  }

  /**
   * The path that schemaStream looks up; None means no schema and no stream.
   */
  class StreamSettings(val schemaPath: Option[String]) extends SchemaStreamAwareSetting {
    override def dumpFlatFileSchema(dumpFolder: File, ctx: EvaluationContext, schemaName: String): Unit = {}
  }
}

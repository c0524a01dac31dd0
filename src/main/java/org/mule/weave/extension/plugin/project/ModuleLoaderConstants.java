/*
 * Shared string identifiers for module loader kinds and for the json and xsd file extensions.
 */
package org.mule.weave.extension.plugin.project;

public class ModuleLoaderConstants {
  public static String JAVA = "java";
  public static String JSONSCHEMA = "jsonschema";
  public static String JSON_EXTENSION = "json";
  public static String XSD_EXTENSION = "xsd";
  public static String XMLSCHEMA = "xmlschema";
}

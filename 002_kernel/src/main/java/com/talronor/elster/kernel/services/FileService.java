package com.talronor.elster.kernel.services;

import com.talronor.elster.kernel.helpers.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;

/**
 * File service is able to save and read Elster XML files. Working with
 * encoding of the files in the right format is important.
 *
 */
public class FileService {

  /**
   * Holds only static methods; no instances are created.
   */
  private FileService() {
  }

  /** Internal Encoding UTF-8 **/
  public static final Charset INTERNAL_ELSTER_XML = StandardCharsets.UTF_8;

  /**
   * Response: Encoding UTF-8
   */
  public static final Charset RESPONSE_ELSTER_XML = StandardCharsets.UTF_8;

  /**
   * Write the Elster XML to the given file using a internal encoding.
   * 
   * @param f
   *          Target file.
   * @param xml
   *          Elster XML.
   * @throws IOException
   *           Target could not be written.
   */
  public static void writeInteralElsterXml(File f, String xml) throws IOException {
    // Internal and response files are both written as UTF-8. readInternalElsterXml uses the same
    // charset, so they read back unchanged.
    FileUtils.write(f, xml, INTERNAL_ELSTER_XML);
  }

  /**
   * Read the file as Elster XML and return the content. The file is encoded
   * using the internal encoding.
   * 
   * @param f
   *          File to read as Elster XML.
   * @return The Elster XML as a string.
   * @throws IOException
   *           The given file could not be read.
   */
  public static String readInternalElsterXml(File f) throws IOException {
    return FileUtils.readFileToString(f, INTERNAL_ELSTER_XML);
  }

  /**
   * Check if the given file contains Elster XML.
   * 
   * @param f
   *          Check this file for Elster XML.
   * @return True if the file contains Elster XML, otherwise false.
   * @throws IOException
   *           The file could not be read.
   */
  public static boolean externalFileContainsElsterXml(File f) throws IOException {
    // External files use the platform default charset, so the same file can decode differently on
    // machines with other defaults.
    String content = FileUtils.readFileToString(f, Charset.defaultCharset());
    // The match needs "<Elster " with a trailing space, i.e. a tag followed by attributes;
    // "<Elster>" alone is not recognised. The whole file is read into memory for this check.
    return StringUtils.contains(content, "<Elster ");
  }

  /**
   * Read an external file to a java document.
   * 
   * @param f
   *          Source file.
   * @return Document with the file contents.
   * @throws Exception
   */
  public static Document readExternalFileToDoc(File f) throws Exception {
    // This method, readArchivedElsterXmlToDoc and readElsterXmlToDoc all call the same loader. The
    // charsets above are not applied here.
    return XmlHelper.loadXml(f);
  }

  /**
   * Read the source file to a list of lines using the default encoding.
   * 
   * @param f
   *          External file source.
   * @return List of Strings for each line.
   * @throws IOException
   *           The file could not be read.
   */
  public static List<String> readExternalDataFileToLines(File f) throws IOException {
    // Line terminators are removed, and an empty file gives an empty list.
    return FileUtils.readLines(f, Charset.defaultCharset());
  }

  /**
   * Read the source file to a string using the default encoding.
   * 
   * @param f
   *          External file source.
   * @return The file content as a string.
   * @throws IOException
   *           The file could not be read.
   */
  public static String readExternalDataFileToString(File f) throws IOException {
    return FileUtils.readFileToString(f, Charset.defaultCharset());
  }

  /**
   * Write an external data file using the default encoding.
   * 
   * @param f
   *          Target file.
   * @param content
   *          Content as string.
   * @throws IOException
   *           The given file could not be written.
   */
  public static void writeExternalDataFile(File f, String content) throws IOException {
    FileUtils.writeStringToFile(f, content, Charset.defaultCharset());
  }

  /**
   * Write the response to the given file using response encoding.
   * 
   * @param f
   *          Target file.
   * @param xml
   *          Elster XML as response.
   * @throws IOException
   */
  public static void writeResponseElsterXml(File f, String xml) throws IOException {
    FileUtils.write(f, xml, RESPONSE_ELSTER_XML);
  }

  /**
   * Read an archived document into a java document.
   * 
   * @param f
   *          Archived Elster XML as a file.
   * @return Elster XML document.
   * @throws Exception
   *           The document could not be read into an XML document.
   */
  public static Document readArchivedElsterXmlToDoc(File f) throws Exception {
    return XmlHelper.loadXml(f);
  }

  /**
   * Read an Elster XML into a java document.
   * 
   * @param f
   *          Elster XML as a file.
   * @return Elster XML document.
   * @throws Exception
   *           The document could not be read into an XML document.
   */
  public static Document readElsterXmlToDoc(File f) throws Exception {
    return XmlHelper.loadXml(f);
  }

}

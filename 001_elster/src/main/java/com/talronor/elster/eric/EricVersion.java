/*
 * Holds the name, product version and file version of a library, plus two constants: a fixed
 * build-for version and the text used when a version is unknown.
 */
package com.talronor.elster.eric;

public class EricVersion {
  public static final String BUILD_FOR_VERSION = "39.2.6.0";
  public static final String VERSION_UNKNOWN = "unbekannt";

  private final String libName;
  private final String productVersion;
  private final String fileVersion;

  /**
   * The no-argument form sets all three fields to empty strings rather than null, so its getters
   * return "" and never null.
   */
  public EricVersion() {
    libName = "";
    productVersion = "";
    fileVersion = "";
  }

  public EricVersion(String libName, String productVersion, String fileVersion) {
    this.libName = libName;
    this.productVersion = productVersion;
    this.fileVersion = fileVersion;

  }

  public String getLibName() {
    return libName;
  }

  public String getProductVersion() {
    return productVersion;
  }

  public String getFileVersion() {
    return fileVersion;
  }

  public static String getBuildForVersion() {
    return BUILD_FOR_VERSION;
  }

}

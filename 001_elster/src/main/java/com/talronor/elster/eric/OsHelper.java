/*
 * Maps a bare library name to the shared-library file name of the running platform. It does this
 * by testing the lower-cased os.name system property for a prefix, and Windows is tested before
 * Linux.
 */
package com.talronor.elster.eric;

import com.talronor.elster.eric.resources.Message;
import com.talronor.elster.ericapi.exceptions.EricException;

public final class OsHelper {

  private OsHelper() {
  }

  /**
   * Windows appends ".dll", so "x" becomes "x.dll"; Linux gives "libx.so". Any other OS throws.
   */
  public static String getOsSharedLibraryName(String name) throws EricException {
    if (isWindows()) {
      return name + ".dll";
    }
    if (osStartsWith("linux")) {
      return "lib" + name + ".so";
    }

    throw new EricException(Message.localize("error.os.not.supported", name));
  }

  static boolean isWindows() {
    return osStartsWith("windows");
  }

  private static boolean osStartsWith(String text) {
    // Lower-casing lets values such as "Windows 11" or "Linux" match the lowercase prefixes passed
    // in.
    String os = System.getProperty("os.name").toLowerCase();

    return os.startsWith(text);
  }

}

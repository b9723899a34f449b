package com.talronor.elster.kernel.resources;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <b>Message</b> is a singleton which allows to retrieve localized message by
 * message key.
 * 
 * By default it uses system's locale to find resource bundle file, however it allows
 * also to change the locale used, to switch between languages.
 *
 */
public class Message {

  private final static String MESSAGES = "com.talronor.elster.kernel.resources.messages";

  private static String status = null;
  /**
   * Captured once at class load, before any changeLocale call, so changeLocale(null) returns to
   * the startup locale.
   */
  private static Locale defaultLocale = null;
  private static ResourceBundle bundle = null;

  /**
   * Initialize the message singleton.
   */
  static {
    defaultLocale = Locale.getDefault();
    bundle = ResourceBundle.getBundle(MESSAGES);
    if (bundle == null) {
      status = "Bundle not found";
    }
  }

  /**
   * Prevent from creating an instance..
   */
  private Message() {
  }

  /**
   * Get status of the object. Will be null if there's no error during initialization.
   * 
   * @return status Status
   */
  public static String getStatus() {
    return status;
  }

  /**
   * Change the locale of the messages and reload the bundle.
   * 
   * @param newLocal
   *          Locale to load the resource bundle for messages.
   * @return True if successfully changed the locale, otherwise the bundle will
   *         remain from the old locale settings and this method returns false.
   */
  public static boolean changeLocale(Locale newLocal) {
    if (newLocal == null) {
      newLocal = defaultLocale;
    }
    // getBundle below takes no locale argument and uses the JVM-wide default, so the default must
    // be set first. This also changes the default locale for all other code in the process.
    Locale.setDefault(newLocal);
    try {
      bundle = ResourceBundle.getBundle(MESSAGES);
    } catch (MissingResourceException e) {
      return false;
    }
    return true;
  }

  /**
   * Retrieve the raw message by a key.
   * 
   * @param key
   *          Message key.
   * @return The message found under the given key.
   */
  public static final String getMessage(String key) {
    // Throws MissingResourceException when the key is absent; localize catches it and falls back
    // to the key.
    return bundle.getString(key);
  }

  /**
   * Find localized message key and return it.
   * 
   * If the message cannot be found the key itself will be returned.
   * 
   * @param key
   *          Message key.
   * @return The localized message or the key.
   */
  public static final String localize(String key) {
    // With system property debug.messages set to exactly "1", the lookup is skipped and keys are
    // shown untranslated.
    if (System.getProperty("debug.messages", "").equals("1")) {
      return key;
    } else {
      try {
        return getMessage(key);
      } catch (Exception e) {
        return key;
      }
    }
  }

  /**
   * Find localized message by a key and return it.
   * 
   * If the message cannot be found the key followed by the joined values will be
   * returned.
   * 
   * @param text
   *          Message key - may be a complete message-format message.
   * @param objects
   *          Object values to be passed to Message-Format.
   * @return The text after passing through MessageFormat.
   */
  public static final String localize(String text, Object... objects) {
    if (System.getProperty("debug.messages", "").equals("1")) {
      return text + " (" + join("/", objects) + ")";
    } else {
      try {
        // The bundle text is a MessageFormat pattern, so a single apostrophe quotes text and must
        // be written as two in the bundle.
        MessageFormat msgFmt = new MessageFormat(getMessage(text));
        return msgFmt.format(objects);
      } catch (Exception e) {
        return text + " (" + join("/", objects) + ")";
      }
    }
  }

  /**
   * Join array into string adding a delimiter between the values
   * 
   * @param delim
   *          Delimiter to add.
   * @param data
   *          Values to join.
   * @return The joined values.
   */
  private static final String join(String delim, Object... data) {
    // The delimiter goes only between values: ("/", "a", 1, "b") gives "a/1/b", and an empty array
    // gives "".
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < data.length; i++) {
      sb.append(data[i]);
      if (i >= data.length - 1) {
        break;
      }
      sb.append(delim);
    }
    return sb.toString();
  }
}

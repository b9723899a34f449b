/*
 * Keeps per-user flags in an XML document stored in the user's home directory. load() parses that
 * file, or starts an empty document with a UserSettings root when the file is missing or
 * unreadable. Each accessor finds or creates a Config child and a named element below it, then
 * reads or writes a "true"/"false" attribute there. Changes live only in memory until save()
 * rewrites the whole file.
 */
package com.talronor.elster.kernel.settings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CmageConnectApp-Settings
 *
 */
public class UserSettings {
 private final static Logger log =
  LoggerFactory.getLogger(com.talronor.elster.kernel.settings.UserSettings.class);

 // --------------------------------------------------------------
 // Class
 // --------------------------------------------------------------
 private static File userConfigFile() {
   // Resolved against the user.home system property on every call, so load() and save() address
   // the same file for a given JVM.
   return new File(System.getProperty("user.home"), ".cmageconnect-config.xml");
 }

 /**
  * @return Settings
  */
 public static UserSettings load() {
  File config = userConfigFile();
  // A missing path or a directory of that name yields default settings; a parse failure is logged
  // and also falls back to defaults instead of reaching the caller.
  if (config.exists() && config.isFile()) {
   try {
    Document doc = new SAXBuilder().build(config);
    return new UserSettings(doc);
   } catch (Exception e) {
     log.error("Lesen Benutzereinstellungen", e);
   }
  }
  return new UserSettings();
 }

 // --------------------------------------------------------------
 // Instance
 // --------------------------------------------------------------

 private final Document settingsDoc;

 private UserSettings() {
  Element root = new Element("UserSettings");
  settingsDoc = new Document(root);
 }

 private UserSettings(Document settingsDoc) {
  this.settingsDoc = settingsDoc;
 }

 /**
  * Pretty-prints the complete document and replaces the file's previous content; the encoding set
  * on the format is the one the XML declaration names.
  */
 public void save() throws IOException {
  Format format = Format.getPrettyFormat();
  format.setEncoding("iso-8859-15");
  XMLOutputter out = new XMLOutputter(format);
  try (Writer fw = new FileWriter(userConfigFile())) {
   out.output(settingsDoc, fw);
  }
 }

 /**
  * Example: calling this with true leaves <Config><data.privacy.protection.2018
  * dontShowAtStart="true"/></Config> under the root element.
  */
 public void setDontShowDataPrivacyPolicy2018OnStartUp(boolean dontShowAtStartUp) {
  Element child = configChild("data.privacy.protection.2018");
  child.setAttribute("dontShowAtStart", String.valueOf(dontShowAtStartUp));
 }

 public boolean isDontShowDataPrivacyPolicy2018OnStartUp() {
  Element child = configChild("data.privacy.protection.2018");
  // A missing attribute gives null and so false; the comparison ignores case, so "TRUE" in a
  // hand-edited file counts as true.
  return StringUtils.equalsIgnoreCase(child.getAttributeValue("dontShowAtStart"), "true");
 }

 public void setDontShowSecurityStickGDStarsign20190228OnStartUp(boolean dontShowAtStartUp) {
  Element child = configChild("cert.stick.hint");
  child.setAttribute("dontShowAtStart", String.valueOf(dontShowAtStartUp));
 }

 public boolean isDontShowSecurityStickGDStarsign20190228OnStartUp() {
  Element child = configChild("cert.stick.hint");
  return StringUtils.equalsIgnoreCase(child.getAttributeValue("dontShowAtStart"), "true");
 }

 public void setDontShowDsgvoInfoLetterOnStartUp(boolean dontShowAtStartUp) {
  Element child = configChild("european.general.data.protection.regulation");
  child.setAttribute("dontShowAtStart", String.valueOf(dontShowAtStartUp));
 }

 public boolean isDontShowDsgvoInfoLetterOnStartUp() {
  Element child = configChild("european.general.data.protection.regulation");
  return StringUtils.equalsIgnoreCase(child.getAttributeValue("dontShowAtStart"), "true");
 }

 public void setDsgvoInfoLetterConfirmed(
   boolean informationConfirmed)
 {
  // Shares its element with the don't-show flag, so both attributes sit on the same element.
  Element child = configChild("european.general.data.protection.regulation");
  child.setAttribute("informationConfirmed", String.valueOf(informationConfirmed));
 }

 public boolean isDsgvoInfoLetterConfirmed() {
  Element child = configChild("european.general.data.protection.regulation");
  return StringUtils.equalsIgnoreCase(child.getAttributeValue("informationConfirmed"), "true");
 }

 /**
  * Creates Config on first access, so even the getters add empty elements to the in-memory
  * document, which a later save() writes out.
  */
 private Element config() {
  Element child = settingsDoc.getRootElement().getChild("Config");
  if (child == null) {
   child = new Element("Config");
   settingsDoc.getRootElement().addContent(child);
  }
  return child;
 }

 private Element configChild(String tagName) {
  Element config = config();
  // getChild returns the first matching element; further elements with the same name in the file
  // are not read or changed.
  Element child = config.getChild(tagName);
  if (child == null) {
   child = new Element(tagName);
   config.addContent(child);
  }
  return child;
 }

}

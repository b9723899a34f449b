/*
 * Reads, updates and prunes plain key=value property files line by line, using ISO-8859-1 when the
 * caller gives no encoding. Reading trims each line and skips blank lines, '#' comments and lines
 * without '='. A later duplicate key overwrites an earlier one in the returned Hashtable. Updating
 * rewrites matched lines in place, appends the keys that matched no line under a timestamped
 * comment, and saves the file. Pruning drops lines whose bracketed numeric index is at or above a
 * per-name threshold; both writers join lines with "\n" and end without a trailing newline.
 */
package com.talronor.util.core.work.properties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;

public class PropertiesFromAndToFiles {
	public static Hashtable<String, String> readPropertyFile2HashTable(String pathFile) throws Exception {
		String formatEncoding = "ISO-8859-1";
		return readPropertyFile2HashTable(pathFile, formatEncoding);
	}

	public static Hashtable<String, String> readPropertyFile2HashTable(String pathFile, String formatEncoding)
			throws Exception {
		Hashtable<String, String> properties = new Hashtable<String, String>();

		String lineString = "";
		int lineNbr = 0;

		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(pathFile), formatEncoding))) {
			while (null != (lineString = in.readLine())) {
				lineNbr++;
				if ("".equals(lineString.trim()))
					continue;
				if (lineString.trim().startsWith("#"))
					continue;
				if (!lineString.trim().contains("=")) // all properties must have
														// an "="
					continue;
				// split cuts at every '=' and drops trailing empty strings: "k=" gives value "". The
				// value is everything after the first '=', so "k=a=b" keeps "a=b" after the warning.
				String[] propAndValue = lineString.trim().split("=");

				if (propAndValue.length > 2) {
					System.out.println("Mehrere Gleichheitszeichen in Property-Angabe in Zeile " + lineNbr + ": "
							+ lineString);
				}
				String value = "";
				if (propAndValue.length >= 2)
					value = StringUtils.substringAfter(lineString, "=").trim();
				properties.put(propAndValue[0].trim(), value);
			}
		}

		return properties;
	}

	public static boolean writeHashTable2PropertyFile(String pathFile, Hashtable<String, String> newProperties,
			String formatEncoding) throws Exception {
		String lineString = "";
		ArrayList<String> newDataLines = new ArrayList<String>();
		// Matched keys are removed from this working copy, so cloning leaves the caller's table
		// untouched, and whatever remains afterwards is exactly the set of keys still to append.
		Hashtable<String, String> newValues = (Hashtable<String, String>) newProperties.clone();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(pathFile), formatEncoding))) {
			while (null != (lineString = in.readLine())) {
				// Each original line passes through unchanged unless its key is still pending in
				// newValues, so comments, blank lines and order survive.
				newDataLines.add(prepareLine(lineString, newValues));
			}
		}
		String newFileData = "";
		for (String newLine : newDataLines) {
			if (newFileData.equals("")) {
				newFileData = newLine;
			} else {
				newFileData = newFileData + "\n" + newLine;
			}
		}
		// The timestamped header is written only when some keys matched no existing line.
		if (newValues.size() > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
			String currentTime = sdf.format(new Date());
			newFileData = newFileData + "\n" + "\n" + "#Neue Eintr\u00e4ge - " + currentTime;
		}
		// Leftover keys are appended in Hashtable iteration order, which is not sorted and need
		// not match the caller's insertion order.
		for (String prop : newValues.keySet()) {
			String additionalLine = prop + "=" + newValues.get(prop);
			newFileData = newFileData + "\n" + additionalLine;
		}
		// The whole file is rewritten in the same encoding it was read with.
		saveString2File(pathFile, newFileData, formatEncoding);

		return true;
	}

	private static String prepareLine(String lineString, Hashtable<String, String> newValues) {
		if ("".equals(lineString.trim()))
			return lineString;
		if (lineString.trim().startsWith("#"))
			return lineString;
		if (lineString.trim().contains("=")) {
			String[] propAndValue = lineString.trim().split("=");
			String propertyConstant = propAndValue[0].trim();
			return findAndReplaceProperty(propertyConstant, lineString, newValues);
		} else {
			// A line without '=' is looked up by its whole trimmed text, so a bare "flag" line
			// becomes "flag=value" when flag has a new value.
			return findAndReplaceProperty(lineString.trim(), lineString, newValues);
		}
	}

	private static String findAndReplaceProperty(String property, String lineString,
			Hashtable<String, String> newValues) {
		String value = newValues.get(property);
		if (value != null) {
			// The replacement drops the line's original spacing around the key and '='.
			String newLine = property + "=" + value;
			// Removing the key means a second line with the same key keeps its old value, and the
			// key is not appended again at the end.
			newValues.remove(property);
			return newLine;
		} else {
			return lineString;
		}
	}

	public static boolean writeHashTable2PropertyFile(String pathFile, Hashtable<String, String> newProperties)
			throws Exception {
		String formatEncoding = "ISO-8859-1";
		return writeHashTable2PropertyFile(pathFile, newProperties, formatEncoding);
	}

	/**
	 * FileOutputStream truncates the existing file before the new content is written.
	 */
	private static void saveString2File(String pathFileName, String fileContent, String encoding) throws Exception {
		File tgtFile = new File(pathFileName);
		try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tgtFile), encoding))) {
			out.write(fileContent);
		}
	}

	public static boolean removeIndexedPropertiesFromFile(String pathFile,
			HashMap<String, Integer> indexedProperties2Remove) throws Exception {
		String formatEncoding = "ISO-8859-1";
		return removeIndexedPropertiesFromFile(pathFile, indexedProperties2Remove, formatEncoding);
	}

	public static boolean removeIndexedPropertiesFromFile(String pathFile,
			HashMap<String, Integer> indexedProperties2Remove, String formatEncoding) throws Exception {
		String lineString = "";
		ArrayList<String> newDataLines = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(pathFile), formatEncoding))) {
			while (null != (lineString = in.readLine())) {
				if (isIndexedLine2Remove(lineString, indexedProperties2Remove)) {
					// Line gefunden, welche geloescht werden soll .. diesen Eintrag
					// nicht in newDataLines schreiben
				} else {
					newDataLines.add(lineString);
				}
			}
		}
		String newFileData = "";
		for (String newLine : newDataLines) {
			if (newFileData.equals("")) {
				newFileData = newLine;
			} else {
				newFileData = newFileData + "\n" + newLine;
			}
		}
		saveString2File(pathFile, newFileData, formatEncoding);
		return true;
	}

	public static boolean isIndexedLine2Remove(String lineString, HashMap<String, Integer> indexedProperties2Remove) {
		if (lineString == null)
			return false;

		// The line is not trimmed here, so the base name must match the map key exactly, including
		// any surrounding spaces.
		String[] partsOfLine = lineString.split("="); // Vorsichtig - es kann
														// mehrere
														// Gleichheitszeichen in
														// einer Zeile geben
		if (partsOfLine.length <= 0)
			return false;

		String property = partsOfLine[0];
		if (property.startsWith("#")) // Es ist eine Kommentarzeile
			return false;

		int posOpeningSquareBracket = property.indexOf("[");
		// A result above zero demands a non-empty name before '['; a line starting with '[' is
		// never removed.
		if (posOpeningSquareBracket > 0) {
			if (posOpeningSquareBracket < property.length() - 1) {
				int posClosingSquareBracket = property.indexOf("]", posOpeningSquareBracket);
				if (posClosingSquareBracket > 0) {
					String actualIndexValue = property.substring(posOpeningSquareBracket + 1, posClosingSquareBracket);
					// isNumeric rejects an empty index and any sign, so "list[]" and "list[-1]"
					// are kept.
					if (StringUtils.isNumeric(actualIndexValue)) {
						int actualIndex = Integer.parseInt(actualIndexValue);
						Integer removeFromIndex = indexedProperties2Remove.get(property.substring(0,
								posOpeningSquareBracket));

						// Example: with {"list"=2}, "list[3]=x" gives base "list" and index 3 >=
						// 2, so it is removed, while "list[1]=y" is kept.
						if (removeFromIndex != null && actualIndex >= removeFromIndex)
							return true; // Indexed Property-Value ist
											// eindeutig identifiziert und soll
											// entfernt werden
						// else: Index ist kleiner als das, was zu entfernen
						// ist.
					}
				}
			}

		}

		return false;
	}
}

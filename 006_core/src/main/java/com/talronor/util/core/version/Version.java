package com.talronor.util.core.version;

/**
 * Versionsnummer aus durch Punkte getrennten Zahlen, z.B. "1.10.2".
 * Verglichen wird Teil für Teil numerisch (1.10 ist größer als 1.9), fehlende Teile gelten als 0.
 */
public class Version implements Comparable<Version> {

	private final String version;

	public Version(String version) {
		this(version, "version");
	}

	/**
	 * @param version Versionsnummer
	 * @param label Bezeichnung der Version für Fehlermeldungen
	 */
	public Version(String version, String label) {
		if (version == null || !version.matches("[0-9]+(\\.[0-9]+)*")) {
			throw new IllegalArgumentException("Ungültige " + label + ": " + version);
		}
		this.version = version;
	}

	public final String get() {
		return version;
	}

	/**
	 * @return -1 wenn diese Version kleiner, 0 wenn gleich, 1 wenn größer als die andere ist
	 */
	@Override
	public int compareTo(Version other) {
		String[] thisParts = version.split("\\.");
		String[] otherParts = other.version.split("\\.");
		int length = Math.max(thisParts.length, otherParts.length);
		for (int i = 0; i < length; i++) {
			long thisPart = i < thisParts.length ? Long.parseLong(thisParts[i]) : 0;
			long otherPart = i < otherParts.length ? Long.parseLong(otherParts[i]) : 0;
			if (thisPart != otherPart) {
				return thisPart < otherPart ? -1 : 1;
			}
		}
		return 0;
	}
}

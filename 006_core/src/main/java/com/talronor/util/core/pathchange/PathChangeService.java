/*
 * Computes path suggestions for the controller: a drive-letter swap, and a starting location for
 * the file chooser.
 */
package com.talronor.util.core.pathchange;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

class PathChangeService {
	
	public String changeDriveInPath(String path, String newDrive) {
		// A blank path, or one without ':', '/' or '\', is treated as having no drive, so the new
		// drive replaces it entirely.
		if (StringUtils.isBlank(path) || !StringUtils.containsAny(path, ':', '/', '\\')) {
			return newDrive;
		}
		else {
			if (StringUtils.isBlank(newDrive)) {
				return path;
			}
			else {
				// Only the first character is swapped. For example, "E:\a" with "D:\" gives
				// "D:\a".
				return newDrive.charAt(0) + path.substring(1);
			}
		}
	}

	/**
	 * Returns the first non-blank argument that exists or whose parent folder exists, otherwise
	 * null. A null argument throws on trim.
	 */
	public File findCurrentDirectory(String... paths) {
		for (String item : paths) {
			if (!item.trim().isEmpty()) {
				File path = new File(item.trim());
				if (path.exists()) {
					return path;	
				}
				else if ((path.getParentFile() != null) && path.getParentFile().exists()) {
					return path;
				}
			}
		}
		return null;
	}
	
}

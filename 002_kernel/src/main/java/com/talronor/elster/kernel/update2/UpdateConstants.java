/*
 * Derives the update download links once at class load from the optional econnect.update.host
 * system property, falling back to a built-in site when that property is blank.
 */
package com.talronor.elster.kernel.update2;

import org.apache.commons.lang3.StringUtils;

public class UpdateConstants {

	// Update-Installer
	public static final String INSTALLER = "cmagUpdInst.jar";

	// File, das sich im Anwendungspfad befindet
	public static final String APP = "cmageConnApp.jar";

	public static String HTTP_SITE;

	public static final String HTTP_LINK_VERSIONS;

	public static final String HTTP_LINK_INSTALLER;

	public static final String HTTP_LINK_UPDATE;

	static {
		String updateHost = StringUtils.trimToEmpty(System.getProperty("econnect.update.host"));
		if (StringUtils.isBlank(updateHost)) {
			// productive:
			HTTP_SITE  = "http://updates.example/app_update/";
		} else {
			// Ensures a trailing slash: a host value of srv/upd becomes srv/upd/, so the versions
			// link is srv/upd/version.properties.
			if (!StringUtils.endsWith(updateHost, "/")) {
				updateHost += "/";
			}
			HTTP_SITE = updateHost;
		}

		HTTP_LINK_VERSIONS =  HTTP_SITE + "version.properties";
		HTTP_LINK_INSTALLER = HTTP_SITE + UpdateConstants.INSTALLER;
		HTTP_LINK_UPDATE =    HTTP_SITE + "ComarcheConnect.zip";
	}

	private UpdateConstants() {
	}

} // UpdateConstants

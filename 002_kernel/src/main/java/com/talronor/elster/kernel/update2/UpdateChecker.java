package com.talronor.elster.kernel.update2;

import com.talronor.elster.basic.AppPath;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.util.core.version.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prüft, ob für die App ein Update vorliegt
 *
 */
public class UpdateChecker {


	private static final Logger LOG =
		LoggerFactory.getLogger(UpdateChecker.class);

	private static final String KERNEL_VERSION = "kernel.version";

	private Properties localVersions = null;
	private Properties updateVersions = null;
	private File updateVersionsFile = null;

	public UpdateChecker(File updateVersionsFile) {
		this.updateVersionsFile = updateVersionsFile;
	}

	/**
	 * Prüft, ob ein (App-)Update vorliegt
	 *
	 * @return true verfügbar
	 * @throws Exception
	 */
	public boolean isAppUpdateAvailable() throws Exception {
		if(this.isUpdatePossible()) {
			LOG.info("Checking app versions");
			Version local = new Version(
				StringUtils.trim(getLocalVersions().getProperty(KERNEL_VERSION, "0.0")));
			LOG.info("local kernel version: {}", local.get());
			Version update = new Version(
				StringUtils.trim(getUpdateVersions().getProperty(KERNEL_VERSION, "0.0")));
			LOG.info("update kernel version: {}", update.get());

			return (update.compareTo(local) == 1);
		}
		return false;
	}

	/**
	 * ist der Installer zu laden?
	 * @return true falls
	 *  - nicht vorhanden oder
	 *  - neuere Version
	 * @throws Exception
	 */
	public boolean isUpdateInstallerToDownload() throws Exception {
		return isUpdateInstallerMissing()
			|| isNewUpdateInstallerAvailable();
	}

	/**
	 * Prüft, ob der Update-Installer im App-Pfad vorhanden ist
	 *
	 * @return true falls der Installer nicht vorhanden ist
	 */
	private boolean isUpdateInstallerMissing() {
		File f = new File(AppPath.getAppPath(), UpdateConstants.INSTALLER);
		LOG.debug("Update installer {} exists: {}", f.getAbsolutePath(), f.exists());
		return !(f.exists());
	}

	/**
	 * Prüft, ob eine neuere Version des Update-Installers
	 * vorliegt
	 *
	 * @return true falls eine neuere Version vorliegt
	 * @throws Exception
	 */
	private boolean isNewUpdateInstallerAvailable() throws Exception {
		LOG.debug("Checking installer versions");
		Version local = new Version(
			StringUtils.trim(getLocalVersions().getProperty("installer.version", "0.0")));
		LOG.debug("local installer version: {}", local.get());

		Version update = new Version(
			StringUtils.trim(getUpdateVersions().getProperty("installer.version", "0.0")));
		LOG.debug("update installer version: {}", update.get());

		return (update.compareTo(local) == 1);
	}

	/**
	 * Versionsinfos aus dem lokalen App-Pfad
	 *
	 * @return lokale Versionsinfos
	 * @throws Exception
	 */
	private Properties getLocalVersions() throws Exception {
		if (localVersions == null) {
			localVersions = new Properties();
			File f = new File(AppPath.getAppPath(), "version.properties");
			if (!(f.exists())) {
				// keine lokale => updateVersions
				LOG.debug("local versions missing, using update versions as local");
				f.createNewFile();
				try (Writer fw = new OutputStreamWriter(
					new FileOutputStream(f), StandardCharsets.UTF_8))
				{
					getUpdateVersions().store(
						fw,
						Message.localize("app.title"));
				}
			}

			LOG.debug("loading local versions ...");
			try (Reader fr = new InputStreamReader(
				new FileInputStream(f), StandardCharsets.UTF_8))
			{
				localVersions = new Properties();
				localVersions.load(fr);
			}
		}

		return localVersions;
	} // getLocalVersions

	/**
	 * Versionsinfos zum laden
	 *
	 * @return Versionsinfos des Updates
	 * @throws Exception
	 */
	private Properties getUpdateVersions() throws Exception {
		if (updateVersions == null) {
			LOG.debug("loading update versions ...");
			updateVersions = new Properties();
			try (Reader r = new InputStreamReader(
				new FileInputStream(updateVersionsFile),
				StandardCharsets.UTF_8))
			{
				updateVersions.load(r);
			}
		}
		return updateVersions;
	}

	/**
	 * Prüft, ob grundsätzlich ein Update-Versuch sinnvoll ist
	 */
	private boolean isUpdatePossible()
		throws Exception
	{
		return isReleasedUpdate()
			|| (isTestUpdate() && isUpdateAlways());
	}

	/** Prüft, ob der Modus-Status nicht 'test' ist
	 * (fehlender Status gilt als freigegeben)
	 */
	private boolean isReleasedUpdate()
		throws Exception
	{
		String value = getUpdateVersions().getProperty("modus.state");
		LOG.debug("update modus.state ={} ", value);

		if (value == null) {
			return true;
		}

		return !("test".equalsIgnoreCase(value));
	}

	/** Prüft, ob Modus-Status 'test' */
	private boolean isTestUpdate()
		throws Exception
	{
		String value = getUpdateVersions().getProperty("modus.state");
		LOG.debug("update modus.state = {}", value);
		return "test".equalsIgnoreCase(value);
	}

	/**
	 * Prüft, ob "get-all"
	 *  - also immer wieder Update-Versuch
	 */
	private boolean isUpdateAlways()
		throws Exception
	{
		String value = getLocalVersions().getProperty("modus4update.state");
		LOG.debug("local modus4update.state = {}", value);
		return "get-all".equalsIgnoreCase(value);
	}

	/**
	 * Prüft, ob für das Update eine neuere Java-Version erforderlich ist
	 *
	 * @return true neuere Java-Version erforderlich
	 *         false Voraussetzung erfüllt
	 */
	public boolean needNewerJavaVersion()
		throws Exception
	{
		String value = getRequiredJavaVersion();
		LOG.debug("update min.java.version={}", value);

		if (StringUtils.isBlank(value)) {
			// keine Vorgabe --> nicht prüfen
			return false;
		}

		Version requiredJava = new Version(value);

		if (LOG.isDebugEnabled()) {
			LOG.debug("local java.version={}", System.getProperty("java.version"));
		}
		value = System.getProperty("java.version", "0.0");
		value = normalizeJavaVersion(value);

		Version currentJava = new Version(value, "java version");
		return (requiredJava.compareTo(currentJava) >= 1);
	} // needNewerJavaVersion

	/**
	 * Entfernt Teile der Version, wie
	 *   - 1.8.0-release
	 *   - 1.8.0_112
	 *   - 1.8.0_112-internal
	 *   - 1.10.0_2018-07-26
	 * @param version
	 * @return version ohne Zusatz
	 */
	private String normalizeJavaVersion(String version) {
		if (StringUtils.contains(version, "-")) {
			version = StringUtils.substringBefore(version, "-");
		}
		if (StringUtils.contains(version, "_")) {
			version = StringUtils.substringBefore(version, "_");
		}
		if (StringUtils.contains(version, "+")) {
			version = StringUtils.substringBefore(version, "+");
		}
		return version;
	}

	/** Liefert erforderliche Java-Version */
	public String getRequiredJavaVersion()
		throws Exception
	{
		return getUpdateVersions().getProperty("min.java64.version");
	}

	/** Liefert Hinweis für Update */
	public String getOptionalUpdateHint()
		throws Exception
	{
		return getUpdateVersions().getProperty("optional.update.hint");
	}

	/**
	 * Vergleicht die lokale Version mit der Version des letzten Pflicht-Updates
	 *
	 * @return true falls die lokale Version nicht kleiner als die des letzten Pflicht-Updates ist
	 */
	public boolean isOptionalUpdate()
		throws Exception
	{
		Version local = new Version(
			StringUtils.trim(getLocalVersions().getProperty("kernel.version", "0.0")));
		Version lastMandatoryUpdate = new Version(
			StringUtils.trim(getUpdateVersions().getProperty("last.mandatory.update.version", "0.0")));

		return lastMandatoryUpdate.compareTo(local) <= 0;
	} // isOptionalUpdate

	/**
	 * Prüft, ob das vorliegende Update auf 64 Bit ist
	 */
	public boolean is64Bit()
		throws Exception
	{
		return StringUtils.equalsIgnoreCase(
			getUpdateVersions().getProperty("version.is.64.bit"), "true");
	}

} // UpdateChecker

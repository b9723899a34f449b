/*
 * Runs one update check and, if the user agrees, performs the update. execute() sets the proxy,
 * downloads the remote version list into a temp file and lets UpdateChecker compare it with the
 * local one. It then asks the user, checks the required Java version, fetches the installer when
 * needed, fetches the update archive, and starts the installer in a new JVM before ending this
 * one. The parent component is disabled with a wait cursor meanwhile, and the progressView field
 * marks whether the download phase has begun, which decides the error text shown on failure.
 */
package com.talronor.elster.kernel.update2;

import com.talronor.elster.basic.AppPath;
import com.talronor.elster.kernel.models.ModelConfig;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.proxy.ProxySettingJava;
import com.talronor.proxy.models.Proxy;

import java.awt.Component;
import java.awt.Cursor;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prüft, ob eine neue App-Version verfügbar ist, lädt bei Bedarf den
 * Update-Installer (cmagUpdInst.jar) in den Anwendungspfad sowie das Update herunter.
 * Anschließend wird der Update-Installer gestartet.
 *
 */
public class AppUpdateHttp {

	/** Herkunft des Updates */
	public static enum Origin {
		/** Start der App */
		STARTUP,
		/** Aufruf über Menü */
		MENU
	} // Origin

	private static final Logger LOG =
		LoggerFactory.getLogger(AppUpdateHttp.class);

	/**
	 * May be null; every use checks for that, and dialogs then open without an owner.
	 */
	private Component parent = null;
	private Origin origin = null;
	/**
	 * Non-null only between the confirmed start of downloads and endProgessView(); download()
	 * reports into it when present.
	 */
	private DownloadProgressGUI progressView = null;

	public AppUpdateHttp(Component parent, Origin origin) {
		this.parent = parent;
		this.origin = origin;
	}

	public void execute() {
		LOG.info("Check for updates...");
		displayWait();
		// Runs before the first download so the connection uses the configured update proxy and
		// timeout; a failure here only shows a dialog and the check goes on.
		setProxySettings();

		try {
			File updateVersions = download(UpdateConstants.HTTP_LINK_VERSIONS);
			UpdateChecker updateChecker = new UpdateChecker(updateVersions);

			if (updateChecker.isAppUpdateAvailable()) {
				LOG.info("new update is available");
				int rc = JOptionPane.showConfirmDialog(
					parent,
					updatingMessage(updateChecker),
					Message.localize("app.title"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE);

				// Closing the dialog returns CLOSED_OPTION, which is treated like No.
				if (rc != JOptionPane.YES_OPTION) {
					LOG.info("user decides no software update");
					displayWaitEnd();
					return;
				}

				// java version ok?
				if (updateChecker.needNewerJavaVersion()) {
					LOG.info("newer java version required");
					JOptionPane.showMessageDialog(
						parent,
						Message.localize(
							"error.update.not.executable.because.newer.java.version.required",
							updateChecker.getRequiredJavaVersion()),
						Message.localize("app.title"),
						JOptionPane.ERROR_MESSAGE);

					displayWaitEnd();
					return;
				}


				// From here on a failure is reported as an error during the update rather than as
				// a failed check.
				progressView = new DownloadProgressGUI();
				progressView.setVisible(true);

				if (updateChecker.isUpdateInstallerToDownload()) {
          // Outside a jar build the installer is neither downloaded nor moved; only its source
          // link is logged.
          if (AppPath.isStartedAsJar()) {
            File installer = download(UpdateConstants.HTTP_LINK_INSTALLER);
            File target = new File(AppPath.getAppPath(), UpdateConstants.INSTALLER);
            LOG.info("moving installer from {} to {}", installer.getAbsolutePath(), target.getAbsolutePath());
            // The old installer is removed first because FileUtils.moveFile refuses an existing
            // destination.
            FileUtils.deleteQuietly(target);
            FileUtils.moveFile(installer, target);
					} else {
						LOG.info("development: download of installer from {}", UpdateConstants.HTTP_LINK_INSTALLER);
					}
				}

        // Uses the java executable of the running JVM, so the installer starts under the same Java
        // installation.
        String javaExe = Paths.get(
          System.getProperty("java.home"),
          "bin",
          "java")
          .toString();

				if (AppPath.isStartedAsJar()) {
          File appUpdate = download(UpdateConstants.HTTP_LINK_UPDATE);
          String deleteDirs = "plugins,plugins2,printxml,licence_infos";

          // startet den Update-Installer mit Parametern; die App beendet sich danach
          // (ohne eigene Anführungszeichen: ProcessBuilder übergibt jedes Argument als Ganzes)
          String[] run = {
            javaExe,
              "-jar", UpdateConstants.INSTALLER,
              "--update", appUpdate.getAbsolutePath(), // Updatefile
              "--target", AppPath.getAppPath(), // Zielordner
              "--app", UpdateConstants.APP,   // Hauptanwendung
              "--deleteDirs", deleteDirs,  // evtl. Plugin-Inhalte loeschen
              "--deleteFilesWith", ".dll,.jar,license.txt", // Dateien mit bestimmten Namen loeschen
              "--updateLocker", "cmageConnLchk.jar", // Update-Locker
            "--appTitle", Message.localize("app.title"),
          };

					// The parent is re-enabled before this JVM exits.
					if (parent != null) {
						parent.setEnabled(true);
					}
					if (LOG.isDebugEnabled()) {
						LOG.debug("Starting installer with: {}", StringUtils.join(run, " "));
					}

					endProgessView();
					ProcessBuilder pb = new ProcessBuilder(run);
					// The working directory is the app path so the relative installer file name in
					// the command resolves there.
					pb.directory(new File(AppPath.getAppPath()));
          pb.start();
          // Exits right after the process starts without waiting for it; the installer keeps
          // running on its own.
          System.exit(0);
        } else {
					LOG.info("download of update");
					LOG.debug("development: download of update from {}", UpdateConstants.HTTP_LINK_UPDATE);
					endProgessView();

					// This branch only assembles the command line for the debug log; no update is
					// downloaded and nothing is started.
					StringBuilder run = new StringBuilder();
					run
						.append(javaExe)
						.append(" -jar ").append(UpdateConstants.INSTALLER);
					run
						.append("--update \"xyz.zop\"")
						.append(" --target \"").append(AppPath.getAppPath()).append("\" ");
					run
						.append("--app \"").append(UpdateConstants.APP).append("\" ");
					run
						.append("--deleteDirs \"plugins,plugins2,printxml,licence_infos\" ");
					run
						.append("--deleteFilesWith \".dll,.jar,license.txt\" ");
					run
						.append("--updateLocker cmageConnLchk.jar ");
					run
						.append("--appTitle \"").append(Message.localize("app.title")).append("\" ");

					LOG.info("start of update installer");
					LOG.debug("development: start of update installer with\n{}", run);
				}

			} else {
				LOG.info("App is up to date");
				displayWaitEnd();

				// Only a menu-triggered check reports that nothing is new; at startup it stays
				// silent.
				if (origin == Origin.MENU) {
					JOptionPane.showMessageDialog(
						parent,
						Message.localize("info.app.is.up.to.date"),
						Message.localize("app.title"),
						JOptionPane.INFORMATION_MESSAGE);
				}
			}

		} catch (Exception e) {
			// Example: if downloading version.properties fails, progressView is still null and the
			// message says the check was not possible; if the update archive fails, it says the
			// update itself failed.
			boolean checkOrDownload = (progressView == null);
			endProgessView();
			displayWaitEnd();
			LOG.error("update failed", e);
			String message = (checkOrDownload)
				? Message.localize("error.check.for.software.update.not.possible", e.getMessage())
				: Message.localize("error.while.software.update", e.getMessage());
			JOptionPane.showMessageDialog(
				parent,
				message,
				Message.localize("app.title"),
				JOptionPane.ERROR_MESSAGE);
		}

		// Reached on each path that returns normally; a second call after an earlier one just sets
		// the same enabled state and cursor again.
		displayWaitEnd();

	} // execute

	/**
	 * The placeholder may combine an optional-update hint and a 64-bit notice, or stay empty; each
	 * text is wrapped at 100 characters with the system line separator, without breaking long
	 * words.
	 */
	private String updatingMessage(UpdateChecker updateChecker) throws Exception {
		StringBuilder placeholder = new StringBuilder();

		if (updateChecker.isOptionalUpdate()) {
			String hint = updateChecker.getOptionalUpdateHint();
			if (StringUtils.isNotBlank(hint)) {
				placeholder.append(
					WordUtils.wrap(
						Message.localize("text.update.hint", hint),
						100, // length of line
						null, // string for newlines
						false));
			}
		}

		// Only a JVM reporting a 32-bit data model gets the notice; if the property is absent the
		// check is false.
		if ("32".equals(System.getProperty("sun.arch.data.model")) && updateChecker.is64Bit()) {
			// update to 64 Bit version
			placeholder.append('\n');
			placeholder
				.append(
					WordUtils.wrap(
						Message.localize("info.update.changes.to.64.bit"),
						100, // length of line
						null, // string for newlines
						false))
				.append('\n');
		}

		return Message.localize("info.software.update.available.want.to.update", placeholder.toString());
	}

	private void displayWait() {
		if (parent != null) {
			parent.setEnabled(false);
			parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	private void displayWaitEnd() {
		if (parent != null) {
			parent.setEnabled(true);
			parent.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Proxy einstellen
	 */
	private void setProxySettings() {
		try {
			ModelConfig options = ModelConfig.getInstance();
			Proxy proxy = options.getUpdateProxy();
			ProxySettingJava psj = new ProxySettingJava();
			psj.setProxyInJSP(proxy, options.getTimeoutUpdate());

		} catch (Exception e) {
			LOG.error("Couldn't set http-proxy-setting for app-update", e);
			JOptionPane.showMessageDialog(
				parent,
				Message.localize("error.while.setting.update.proxy", e.getMessage()),
				Message.localize("app.title"),
				JOptionPane.ERROR_MESSAGE);
		}

	} // setProxySettings

	/**
	 * The temp file keeps the link's extension, which drives the archive check below; progress is
	 * scaled to 0..100. Example: a content length of 2,000,000 gives faktor 20,000, so 500,000
	 * bytes read show 25.
	 */
	private File download(String link) throws Exception {
		LOG.debug("download of {}", link);
		String fileExt = FilenameUtils.getExtension(link);
		File target = File.createTempFile("appupdate", '.' + fileExt);
		LOG.debug(" to {}", target.getAbsolutePath());

		URL url = new URL(link);
		URLConnection conn = url.openConnection();

		InputStream is = conn.getInputStream();
		// getContentLength is -1 when the server sends no length; the max > 0 check then leaves
		// the bar at 0.
		long max = conn.getContentLength();
		double faktor = max / 100.0;

		if (progressView != null) {
			progressView.setProgress(0);
			progressView.setProgressMax(100);
		}

		// The already-open input stream is listed in the resource clause so it is closed together
		// with the file stream.
		try (is; BufferedOutputStream fOut = new BufferedOutputStream(new FileOutputStream(target))) {
			byte[] buffer = new byte[32768];
			int bytesRead = 0;
			int in = 0;

			while ((bytesRead = is.read(buffer)) != -1) {
				in += bytesRead;
				fOut.write(buffer, 0, bytesRead);

				if (progressView != null && max > 0) {
					progressView.setProgress((int)(in / faktor));
				}
			}

			fOut.flush();
		}

		// Zip and jar downloads are opened once as ZipFile to prove they are readable; an
		// unreadable archive is deleted and turned into a localized error that execute() reports.
		if ("zip".equalsIgnoreCase(fileExt)
			|| "jar".equalsIgnoreCase(fileExt))
		{
			try {
				ZipFile zipfile = new ZipFile(target);
				zipfile.close();
			} catch (Exception e) {
				FileUtils.deleteQuietly(target);
				throw new Exception(
					Message.localize("error.downloaded.file.was.corrupt"));
			}
		}
		return target;
	} // download

	/**
	 * Does nothing once the field is null; clearing it also stops later downloads from reporting
	 * progress.
	 */
	private void endProgessView() {
		if (progressView != null) {
			progressView.endProgressLoop();
			progressView.dispose();
			progressView = null;
		}
	}

} // AppUpdateHttp

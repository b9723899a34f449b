/*
 * Starts the desktop application. `main` first records whether an "update" argument was given,
 * then `startup` runs a fixed sequence: environment checks, configuration, an optional
 * self-update, notice dialogs, an optional ERiC preload, cleanup of old files and finally the main
 * window. Any Throwable raised in that sequence is logged, shown in an error dialog, and ends the
 * process with exit code 1. The first-start flag is taken from the absence of app.properties
 * before any configuration is loaded, and is later handed to the main window. Version and name
 * lookups are static, so they work without an App instance, and the version is cached after its
 * first read.
 */
package com.talronor.elster.kernel.app;

import com.talronor.elster.basic.AppPath;
import com.talronor.elster.eric.Elster;
import com.talronor.elster.eric.EricVersion;
import com.talronor.elster.kernel.helpers.EricHelper;
import com.talronor.elster.kernel.helpers.EricLoader;
import com.talronor.elster.kernel.helpers.FileHelper;
import com.talronor.elster.kernel.models.ModelConfig;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.elster.kernel.settings.UserSettings;
import com.talronor.elster.kernel.update2.AppUpdateHttp;
import com.talronor.elster.kernel.views.GUIDataPrivacyPolicyFromTaxOffice;
import com.talronor.elster.kernel.views.GUIEUDataPrivacyPolicyDsgvo;
import com.talronor.elster.kernel.views.GUIHintSecurityStickGDStarsign20190228;
import com.talronor.elster.kernel.views.GUIMain;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Startklasse.
 * 
 *
 */
public class App {
    private final static Logger log = LoggerFactory.getLogger(App.class);
    /**
     * Cached version text: null means not yet read; filled by getVersion and then kept for the
     * rest of the run.
     */
    private static String appversion = null;

    /**
     * Anwendung starten.
     */
    public static void main(String[] args) {        
        App app = new App();
        // Must run before startup, because update() reads the flag it sets to decide whether to
        // skip the update check.
        app.setUpdaterStart(args);
        app.startup();
    }
    
    /**
     * Liefern der Versionsnummer.
     * 
     * @return Versionsnummer.
     */
    public static String getVersion() {
        // Read lazily once. Later calls return the cached value even if version.properties changes
        // meanwhile.
        if (appversion==null) {
            File f = new File(AppPath.getAppPath(), "version.properties");
            if (f.exists()) {
                Properties p = new Properties();
                // Any read or parse error is swallowed and leaves appversion null, which the
                // fallback below turns into "1.0".
                try (Reader fr = new FileReader(f);) {
                    p.load(fr);
                    appversion = p.getProperty("kernel.version");
                } catch (Exception e) { /* Ignorieren! */ }
            }
            // The fallback covers three cases: a missing file, an unreadable file, and an absent
            // or empty kernel.version entry.
            if (appversion==null || appversion.isEmpty()) {
                appversion = "1.0";
            }
        }
        return appversion;
    }
    
    /**
     * Liefert den Namen der Anwendung.
     * 
     * @return Name der Anwendung.
     */
    public static String getName() {
        return Message.localize("app.name");
    }

    /**
     * Anwendung starten.
     */
    public void startup() {
        log.debug("Starte Anwendung ...");
        logInfos();
        // Step order matters: checkIfFirstStart runs before config and update, and UserSettings
        // are loaded before the dialogs that consult them. A check that throws skips every later
        // step.
        try {
            setLookAndFeel();
            setEnvironment();
            checkIfFirstStart();
            checkAppPathValid();
            checkJavaBitVersionValid();
            checkSubFolders();
            config();
            update();
            final UserSettings userSettings = UserSettings.load();
            showEUDataPrivacyPolicyDsgvo(userSettings);
            loadEric();
            deleteOldFiles();
            showHintSecurityStickGDStarsign20190228(userSettings);
            showMainGUI();
        } catch (Throwable e) {
            log.error("Fehler bei Start", e);
            javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), getName(), javax.swing.JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /**
     * Setzt das Look and Feel.
     */
    public void setLookAndFeel() {
        try {
            // The Windows look and feel is selected by class name. On failure the error is only
            // logged and the default look and feel stays in effect.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {
            log.error("App.setLookAndFeel() {}", e.getLocalizedMessage());
        }
    }

    /**
     * Umgebung setzen.
     */
    public void setEnvironment() {
        // Initialises eric.load.status to "0" before any ERiC loading in this sequence can run.
        System.setProperty("eric.load.status", "0");
        
        if (AppPath.isStartedAsJar()) {
            log.debug("started as jar => setting jna.library.path to app path");
            // Only when running from a jar are native libraries looked up by JNA in the
            // application directory.
            System.setProperty("jna.library.path", AppPath.getAppPath());
        }
    }

    private void checkAppPathValid() throws Exception {
        ModelConfig cfg = ModelConfig.loadFromFile();
        String path = AppPath.getAppPath();
        // Rejects an installation path containing a space unless the config flag allows it. For
        // example, a path under "C:\Program Files" throws, and startup shows the localized message
        // and exits.
        if (path.contains(" ") && !cfg.isIgnoreSpacesInInstallationPath()) {
            String msg = (Message.localize("error.app.installation.path.contains.space"));
            throw new Exception(msg);
        }
    }

    private void checkJavaBitVersionValid() throws Exception {
      // Only a JVM reporting data model "64" passes. A JVM reporting "32" throws with the
      // localized requirement message, which includes the application name.
      if(!System.getProperty("sun.arch.data.model").equals("64")) {
          String msg = Message.localize("error.bit.version.requirement.for.app.not.met",  getName());
          throw new Exception(msg);
      }
    }
    
    /**
     * Set by checkIfFirstStart and read by showMainGUI through isFirstStart.
     */
    private boolean firstStart = false;
    
    protected boolean isFirstStart() { return firstStart; }
    
    private void checkIfFirstStart() {
        File cfgFile = new File(AppPath.getAppPath(), "app.properties");
        // A first start means app.properties does not yet exist in the application directory.
        firstStart = !cfgFile.exists();
    }
    
    /**
     * Einstellungen laden.
     */
    public void config() throws Exception {
        log.debug("Einstellungen ...");
        ModelConfig cfg = ModelConfig.loadFromFile();
        // Test files are enabled only when the system property is exactly "1". Any other value, or
        // no value, sets false.
        cfg.setUseTestFiles("1".equals(System.getProperty("econnect.prepare.files.as.test")));
    }

    private boolean updaterStart = false;
    
    /**
     * Merkt sich, ob die Anwendung mit dem Argument 'update' gestartet wurde.
     */
    public void setUpdaterStart(String[] args) {
        // Matching ignores case and position, so "UPDATE" anywhere among the arguments sets the
        // flag. All other arguments are ignored.
        for (String arg : args) {
            if ("update".equalsIgnoreCase(arg)) {
                updaterStart = true;
            }
        }
    }
    
    protected boolean isUpdaterStart() { return updaterStart; }
    
    /**
     * Prüfen ob neue Programmversion vorliegt.
     */
    public void update() {
        // Bei Start als Jar prüfen, ob eine neue Programmversion vorliegt
        if (!isUpdaterStart() && AppPath.isStartedAsJar()) {
            // Reached only when not started in update mode and when running as a jar. The updater
            // gets a null first argument and the STARTUP origin.
            AppUpdateHttp updater = new AppUpdateHttp(null, AppUpdateHttp.Origin.STARTUP);
            updater.execute();
        }
    }

    /**
     * Alte Dateien und Sicherungen löschen.
     */
    public void deleteOldFiles() {
        // Alte Arbeitsdateien und Sicherungsdateien löschen
        log.debug("Alte Sicherungen und Arbeitsdateien löschen");
        // Runs after loadEric and before the security-stick hint and the main window.
        FileHelper.deleteOldBackupFiles();
        FileHelper.deleteWorkfiles(ModelConfig.getInstance().getUStVAPath());
    }

    /**
     * Zeigt die Hauptoberfläche an.
     */
    public void showMainGUI() {
        log.debug("Hauptfenster anzeigen ...");
        GUIMain fmain = new GUIMain();
        // On a first start the main window is told to show the configuration on opening.
        fmain.setShowConfigOnStart(isFirstStart());
        fmain.setVisible(true);
    }

    private void logInfos() {
        // The whole block is skipped unless debug logging is enabled, so getVersion is not
        // triggered from here otherwise.
        if (log.isDebugEnabled()) {
            log.debug("App-Version = {}", getVersion());
            log.debug("AppPath = {}", AppPath.getAppPath());
            
            // Reads the variable named "path". On Windows, environment variable names are
            // case-insensitive.
            log.debug("Umgebungsvariable PATH = {}", System.getenv("path"));
            log.debug("Umgebungsvariable ERIC_HOME = {}", System.getenv("ERIC_HOME"));

            log.debug("Umgebungsvariable {} = {}", "TALRONOR_ECONNECT_ERIC_LOG_DIR", System.getenv("TALRONOR_ECONNECT_ERIC_LOG_DIR"));
            
            String[] props = new String[] {
                "java.home", "java.version", 
                "sun.arch.data.model",
                "os.name", "os.version", "os.arch",
                "jna.library.path"
            };
            for (String entry : props) {
                // Each lookup has its own try, so one failing property read does not stop the
                // remaining entries from being logged.
                try {
                    log.debug("{}={}", entry, System.getProperty(entry));
                } catch (Exception e) { /* ignore */ }
            }
        }
    }

    /**
     * ERiC-Bibliothek laden.
     */
    private void loadEric() {
        // ERiC wird nur vorab geladen, wenn die Java Option -Deconnect.eric.preload=true gesetzt ist

        if(StringUtils.equalsIgnoreCase(System.getProperty("econnect.eric.preload"),"true")) {
            // The preload starts only when econnect.eric.preload equals "true", ignoring case. An
            // absent property compares as not equal.
            new EricLoader().start();
        }
    }
    
    /**
     * Liefert die ERiC-Version mit Angabe des Build-Datums,
     * falls der ERiC nicht geladen werden kann,
     * wird 'unbekannt' geliefert.
     * 
     * @return ERiC-Version.
     */
    public static String getERiCVersion() {
        // This default is returned whenever obtaining the Elster object or the build version
        // throws. The error is logged.
        String version = "unbekannt";
        try ( Elster elster = EricHelper.getElster(); ) { // Elster-Objekt im try-with-resources, damit es sauber geschlossen wird.
            version = EricVersion.getBuildForVersion();
            if (log.isDebugEnabled()) {
                log.debug("ERiC-Release = {}", version);
                // The version of all libraries is queried only when debug logging is on.
                log.debug("ERiC-Release Libraries = {}", elster.getVersionOfAll());
            }
        } catch(Exception e) {
        	log.error("Fehler bei Ermittlung ERiC-Version aufgetreten: {}", e.getMessage());
        }
        return version;
    }
    
    /**
     * Prüfung, ob die Dateien und Unterverzeichnisse im Installationsverzeichnis 
     * der Programmstruktur in der Auslieferungs-Zip-Datei vollständig entsprechen.
     */
    private void checkSubFolders() throws Exception {
        
        // Prüfung der Programmstruktur nur bei Ausführung als Jar-Datei
        if (AppPath.isStartedAsJar()) {
            // Each folder listed below (currently only plugins2) must exist as a directory and
            // contain at least one entry.
            boolean dirsMissing = false;
            boolean filesMissing = false;
            String[] subFolders = new String[] { "plugins2" };
            for (String folder : subFolders) {
                File subfold = new File(AppPath.getAppPath(), folder);
                if (subfold.exists() && subfold.isDirectory()) {
                    log.debug("Unterverzeichnis {} vorhanden.", folder);
                    String[] subfoldFiles = subfold.list();
                    // list() returns null when the directory cannot be read. Null is not counted
                    // as empty, so that folder passes the check.
                    if (subfoldFiles != null && subfoldFiles.length == 0) {
                        log.error("Unterverzeichnis {} ist leer.", folder);
                        filesMissing = true;
                    }
                } else {
                    log.error("Unterverzeichnis {} fehlt.", folder);
                    dirsMissing = true;
                }
            }
            if (dirsMissing || filesMissing) {
                String msg = "Unterverzeichnisse fehlen bzw. es sind keine Dateien in diesen vorhanden.\n"
                        + getName()
                        + " ist nicht lauffähig. Inhalt und Struktur der Dateien und " 
                        + "Unterordner im Installationsverzeichnis müssen der Struktur in der "
                        + "Auslieferungs-Zip-Datei entsprechen.";
                // Only a warning is shown: startup continues with the next step even when folders
                // are missing or empty.
                javax.swing.JOptionPane.showMessageDialog(null, msg, getName(), javax.swing.JOptionPane.WARNING_MESSAGE);
            }
        }
    }

	private void showDataPrivacyPolicy(UserSettings userSettings ) {
		// The policy window is shown only while the user has not opted out in UserSettings.
		if(!userSettings.isDontShowDataPrivacyPolicy2018OnStartUp()) {
			final GUIDataPrivacyPolicyFromTaxOffice infoView = new GUIDataPrivacyPolicyFromTaxOffice();
			infoView.initUI(null);
			infoView.window.setVisible(true);
		}
	}

	private void showHintSecurityStickGDStarsign20190228(UserSettings userSettings ) {
		// The hint is shown only while the user has not opted out. It appears after cleanup and
		// just before the main window.
		if(!userSettings.isDontShowSecurityStickGDStarsign20190228OnStartUp()) {
			final GUIHintSecurityStickGDStarsign20190228 hintView = new GUIHintSecurityStickGDStarsign20190228();
			hintView.initUI(null);
			hintView.window.setVisible(true);
		}
	}

    private void showEUDataPrivacyPolicyDsgvo(UserSettings userSettings) {
        // Shown only while the user has not opted out. It runs right after UserSettings are
        // loaded, before ERiC preloading.
        if(!userSettings.isDontShowDsgvoInfoLetterOnStartUp()) {
            final GUIEUDataPrivacyPolicyDsgvo infoView = new GUIEUDataPrivacyPolicyDsgvo();
            infoView.displayPdf();
            infoView.initUI(null);
            infoView.window.setVisible(true);
        }
    }
}

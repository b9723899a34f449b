/*
 * Creates the Elster facade over the ERiC native library after working out its library and log
 * directories from the jna.library.path system property, the TALRONOR_ECONNECT_ERIC_LOG_DIR
 * environment variable and whether the app runs from a jar. determinateApiPath may write
 * jna.library.path as a side effect, so later calls read back the value it stored. It also reduces
 * placeholder test markers to null.
 */
package com.talronor.elster.kernel.helpers;

import com.talronor.elster.basic.AppPath;
import com.talronor.elster.eric.Elster;
import com.talronor.elster.ericapi.exceptions.EricException;
import com.talronor.elster.kernel.resources.Message;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EricHelper {

    private static final Logger log = LoggerFactory.getLogger(EricHelper.class);

    private EricHelper() {

    }

    public static Elster getElster() throws Exception {
        log.debug("starting eric api");
        String ericApiPath = determinateApiPath();
        String ericLogPath = determinateLogPath();
        try {
            Elster elster = new Elster(ericApiPath, ericLogPath);
            log.debug("starting eric api finished");
            return elster;
        } catch (EricException e) {
            // Only an EricException whose message contains this code is rewrapped; the new
            // exception carries the original localized text plus the localized hint with the API
            // path, and any other EricException is rethrown as is.
            if (StringUtils.contains(e.getMessage(), "610001861")) {
                log.error("Eric-Fehler 610001861 Ungültige Einstellung (++ Hinweis)", e);
                String message = e.getLocalizedMessage() + "\n\n"
                        + Message.localize("info.for.eric.error.610001861.when.setting.basis.home.dir", ericApiPath);
                throw new EricException(message);
            }
            log.error("failed starting eric api", e);
            throw e;
        }
    }

    /**
     * Resolution order: a blank variable gives the API path, "*system" in any case gives null, an
     * existing directory gives the variable itself, and otherwise a jar run gives the API path and
     * an IDE run gives null.
     */
    private static String determinateLogPath() {
        String envLogDir = System.getenv("TALRONOR_ECONNECT_ERIC_LOG_DIR");
        String ericApiPath = determinateApiPath();
        if (StringUtils.isBlank(envLogDir)) {
            log.debug("ERiC logPath = {}", ericApiPath);
            return ericApiPath;
        }
        if (StringUtils.equalsIgnoreCase(envLogDir, "*system")) {
            log.debug("ERiC logPath = *BLANKS");
            return null;
        }
        File logDir = new File(envLogDir);
        if (logDir.exists() && logDir.isDirectory()) {
            log.debug("ERiC logPath = {}", envLogDir);
            return envLogDir;
        }
        log.warn("eric log directory in environment {} ({}) doesn't exists or isn't a directory.", "TALRONOR_ECONNECT_ERIC_LOG_DIR", envLogDir);
        // pruefen ob "normal" oder IDE
        boolean isProd = AppPath.isStartedAsJar();
        if (isProd) {
            log.debug("ERiC logPath = {}", ericApiPath);
            return ericApiPath;
        }
        return null;
    }

    private static String determinateApiPath() {
        boolean isProd = AppPath.isStartedAsJar();
        String ericApiPath = System.getProperty("jna.library.path", "");
        // Only a jar run with the property unset falls back to the app path and stores it, so the
        // next call, for example the one inside determinateLogPath, finds it set; in an IDE run an
        // unset property yields an empty string.
        if (isProd && StringUtils.isBlank(ericApiPath)) {
            log.debug("jna.library.path missing, set to app path");
            ericApiPath = com.talronor.elster.basic.AppPath.getAppPath();
            System.setProperty("jna.library.path", ericApiPath);
        }
        return ericApiPath;
    }

    /**
     * 000000000 entfernen
     *
     * @param testMerker
     * @return null oder testMerker
     */
    public static String testMerkerForTH(String testMerker) {
        // StringUtils handles null here, so null, blank, "0" and the nine-zero marker all give
        // null, and any other value is returned unchanged.
        if (StringUtils.equals(testMerker, "000000000")
                || StringUtils.equals(testMerker, "0")
                || StringUtils.isBlank(testMerker)) {
            // ungueltigen Wert für TH entfernen
            return null;
        } else {
            return testMerker;
        }
    }

}

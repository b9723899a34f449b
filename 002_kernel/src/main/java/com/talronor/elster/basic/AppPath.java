package com.talronor.elster.basic;

import com.talronor.util.core.classinfo.ClassInfo;

/**
 * Ermittlung des Anwendungsverzeichnisses.
 */
public class AppPath {

    private AppPath() {
    }

    /**
     * Liefert das Verzeichnis der gestarteten Jar-Datei, sonst das Arbeitsverzeichnis.
     *
     * @return Anwendungsverzeichnis
     */
    public static String getAppPath() {
        if (isStartedAsJar()) {
            return ClassInfo.basePathOfClass(AppPath.class);
        }
        return System.getProperty("user.dir");
    }

    /**
     * @return true, wenn die Anwendung aus einer Jar-Datei gestartet wurde
     */
    public static boolean isStartedAsJar() {
        return ClassInfo.isClassInJar(AppPath.class);
    }
}

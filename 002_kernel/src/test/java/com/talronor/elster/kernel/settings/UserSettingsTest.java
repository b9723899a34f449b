/*
 * Saves the DSGVO confirmation and start-up notice flags, then reads them back with a fresh load.
 * The user.home property is switched to a JUnit temp directory before each test and restored
 * afterwards, so both loads and the save use an empty home.
 */
package com.talronor.elster.kernel.settings;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Benutzereinstellungen (DSGVO-Bestätigung, Hinweise beim Start) im Benutzerverzeichnis.
 */
class UserSettingsTest {

    @TempDir
    Path home;

    private String userHome;

    @BeforeEach
    void benutzerverzeichnis() {
        // The old value is kept for the AfterEach, which puts it back.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void zuruecksetzen() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void dsgvoUndHinweiseWerdenGespeichert() throws Exception {
        UserSettings settings = UserSettings.load();
        // A fresh home starts unconfirmed.
        assertFalse(settings.isDsgvoInfoLetterConfirmed());
        settings.setDsgvoInfoLetterConfirmed(true);
        settings.setDontShowDsgvoInfoLetterOnStartUp(true);
        settings.setDontShowDataPrivacyPolicy2018OnStartUp(true);
        settings.save();

        UserSettings geladen = UserSettings.load();
        assertTrue(geladen.isDsgvoInfoLetterConfirmed());
        assertTrue(geladen.isDontShowDsgvoInfoLetterOnStartUp());
        assertTrue(geladen.isDontShowDataPrivacyPolicy2018OnStartUp());
        // A flag that is never set stays false after saving, so save keeps each flag separate.
        assertFalse(geladen.isDontShowSecurityStickGDStarsign20190228OnStartUp());
    }
}

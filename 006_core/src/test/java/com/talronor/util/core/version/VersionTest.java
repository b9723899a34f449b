/*
 * Checks that Version compares dot-separated parts numerically, so 10 outranks 9, and that missing
 * trailing parts count as zero.
 */
package com.talronor.util.core.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Versionsvergleich, auf dem die Update-Prüfung beruht.
 */
class VersionTest {

    @Test
    void vergleichtTeilweiseNumerisch() {
        assertEquals(1, new Version("1.10").compareTo(new Version("1.9")));
        assertEquals(-1, new Version("1.9").compareTo(new Version("1.10")));
        // The missing third part of 1.0 is read as 0, so it equals 1.0.0.
        assertEquals(0, new Version("1.0").compareTo(new Version("1.0.0")));
        assertEquals(-1, new Version("1.0.0").compareTo(new Version("1.0.0.1")));
    }
}

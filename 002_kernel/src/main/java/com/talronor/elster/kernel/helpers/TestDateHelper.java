/*
 * Lets a test run validate against a fixed date. The system property econnect.test.jjjjmmtt.date
 * counts only when ModelConfig allows test files and the value is a valid eight-digit date.
 * testDate turns it into a midnight timestamp, which withTestDateIfInUse passes to ERiC as
 * test.datum and showInfoTestDateInUseIfActive shows to the user.
 */
package com.talronor.elster.kernel.helpers;

import com.talronor.elster.eric.Elster;
import com.talronor.elster.kernel.models.ModelConfig;
import com.talronor.elster.kernel.resources.Message;

import java.awt.Window;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.Optional;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

/**
 * Zentrl für die Prüfung des gesetzten Test-Datum-Parameter und dessen Setzung
 * in ERiC / Validierung.
 *
 * Das Datum ist das Validierungsdatum.
 *
 */
public class TestDateHelper {

    private static final String SYSPROP_TEST_DATE = "econnect.test.jjjjmmtt.date";
    private static final int SYSPROP_TEST_DAT_LEN = 8;

    private TestDateHelper() {

    }

    public static boolean isTestDateToUse() {
        if (ModelConfig.getInstance().isUseTestFiles()) {
            String testDate = System.getProperty(SYSPROP_TEST_DATE);
            // isNumeric rejects signs and separators, so "20240115" passes and "2024-01-15" fails;
            // the length check then requires exactly eight digits.
            if (StringUtils.isNotBlank(testDate)
                    && StringUtils.isNumeric(testDate)) {
                if (StringUtils.length(testDate) == SYSPROP_TEST_DAT_LEN) {
                    try {
                        // jjjjmmtt
                        LocalDate.parse(testDate, DateTimeFormatter.ofPattern("yyyyMMdd"));
                        // parsed
                        return true;
                    } catch (DateTimeParseException dtpe) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private static Optional<String> testDate() {
        if (isTestDateToUse()) {
            // Appending six zeros gives yyyyMMddHHmmss at midnight, so 20240115 becomes
            // 20240115000000.
            return Optional.of(System.getProperty(SYSPROP_TEST_DATE) + "000000");
        }
        return Optional.empty();
    }

    public static void withTestDateIfInUse(Elster elster) throws Exception {
        Optional<String> testDate = testDate();
        if (testDate.isPresent()) {
            // When no test date applies, no property is written on the Elster instance.
            elster.setProperty("test.datum", testDate.get());
        }
    }

    public static void showInfoTestDateInUseIfActive(Window parent) {
        testDate().ifPresent(testDate -> {
            // No catch is needed because testDate only yields values that isTestDateToUse has
            // already parsed as a date.
            LocalDateTime dt = LocalDateTime.parse(testDate, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            JOptionPane.showMessageDialog(parent,
                Message.localize(
                    "info.validation.is.done.with.x.as.current.time",
                    dt.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM))),
                Message.localize("app.title"),
                JOptionPane.INFORMATION_MESSAGE
            );
        });
    }

}

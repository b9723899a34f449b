/*
 * Builds localized display text for the direct-input tax types and Swing number formatters for
 * input fields.
 */
package com.talronor.elster.kernel.helpers;

import com.talronor.elster.kernel.enums.DirectInputUStXX;
import com.talronor.elster.kernel.resources.Message;

import java.text.DecimalFormat;

import javax.swing.text.NumberFormatter;

public class TextHelper {

    private TextHelper() {

    }

    public static String textOf(DirectInputUStXX type) {
        if (type == DirectInputUStXX.USTDV) {
            return Message.localize("tax.type.ustdv.text");
        } else if (type == DirectInputUStXX.USTSV) {
            return Message.localize("tax.type.ustsv.text");
        } else {
            // Any other constant falls back to a generic text with its name, and a null type
            // throws NullPointerException at type.name().
            return Message.localize("tax.type.unknown.text", type.name());
        }
    }

    public static NumberFormatter integerFormat(String pattern) {
        DecimalFormat format = new DecimalFormat(pattern);
        NumberFormatter formatter = new NumberFormatter(format);
        // With overwrite mode on and invalid input refused, keystrokes that would break the
        // pattern are rejected while typing.
        formatter.setOverwriteMode(true);
        formatter.setAllowsInvalid(false);
        return formatter;
    }

}

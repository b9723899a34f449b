package com.talronor.elster.kernel.helpers;

import com.talronor.elster.kernel.resources.Message;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper to detect exceptions on Load of ERiC API
 *
 *
 */
public class ExceptionHelper {

    private static final String MSG_ERIC_NOT_LOADABLE1 = "Could not initialize class com.talronor.elster.ericapi.EricApiLibrary";
    private static final String MSG_ERIC_NOT_LOADABLE2 = "Unable to load library 'ericapi': Das angegebene Modul wurde nicht gefunden.";

    private ExceptionHelper() {
    }

    /**
     * Prepare message from given throwable. Important if eric api can't be
     * loaded then special message must be build.
     */
    public static String prepareMessage(Throwable t) {
        // For load failures the raw message goes into the localized hint. Otherwise the localized
        // message is used, or the plain one when it is blank.
        String message = t.getMessage();
        if (isErrOnLoadEricApi(t)) {
            message = Message.localize("info.eric.api.not.loadable.try.following", message);
        } else {
            message = StringUtils.isBlank(t.getLocalizedMessage()) ? t.getMessage() : t.getLocalizedMessage();
        }
        return message;
    }

    /**
     * Is error on eric api load?
     */
    public static boolean isErrOnLoadEricApi(Throwable t) {
        // Type and message must both match. The text check ignores case and only tests
        // containment, so other wording of the same failure is not recognised.
        boolean initClazz = (t instanceof NoClassDefFoundError
                && StringUtils.containsIgnoreCase(t.getMessage(), MSG_ERIC_NOT_LOADABLE1));
        boolean libNotFound = (t instanceof UnsatisfiedLinkError
                && StringUtils.containsIgnoreCase(t.getMessage(), MSG_ERIC_NOT_LOADABLE2));
        return (initClazz || libNotFound);
    }

}

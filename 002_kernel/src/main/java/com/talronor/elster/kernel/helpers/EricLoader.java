/*
 * Loads the ERiC API on a minimum-priority background thread and publishes its progress in the
 * eric.load.status system property, which other code can poll. The Elster instance is opened only
 * to log its versions and is closed when the try block ends.
 */
package com.talronor.elster.kernel.helpers;

import com.talronor.elster.eric.Elster;
import com.talronor.elster.kernel.resources.Message;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * statusflag means:
 *
 * 1 = started loading
 * 2 = finished loading
 *
 */
public class EricLoader extends Thread {

    private static final Logger log = LoggerFactory.getLogger(EricLoader.class);

    public EricLoader() {
        super();
        this.setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run() {
        log.info("Start loading async eric-api ...");
        System.setProperty("eric.load.status", "1");

        // If loading fails, the status stays "1". Throwable is caught so that link errors and
        // class-initialization errors land here, and only those ExceptionHelper recognizes as load
        // failures raise a dialog.
        try (Elster elster = EricHelper.getElster()) {
            System.setProperty("eric.load.status", "2");
            log.info("Finished loading async eric-api ...");
            log.info("ERiC-Version = {}", elster.getVersion());
            log.info("ERiC-Version (all components) = {}", elster.getVersionOfAll());
        } catch (Throwable e) {
            log.error("async eric-api", e);
            if (ExceptionHelper.isErrOnLoadEricApi(e)) {
                JOptionPane.showMessageDialog(null,
                        Message.localize("text.error", ExceptionHelper.prepareMessage(e)),
                        Message.localize("app.name"),
                        JOptionPane.ERROR_MESSAGE
                );
            }
        }
    }
}

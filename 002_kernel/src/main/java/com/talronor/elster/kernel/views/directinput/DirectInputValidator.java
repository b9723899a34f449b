/*
 * Collects errors and warnings about the direct-input model for the controller, which shows them
 * and stops only on errors. validate clears earlier messages first, so one validator can run
 * several times. The backup selection is checked in every case, the year for both kinds, and kz38
 * only for USTSV.
 */
package com.talronor.elster.kernel.views.directinput;

import com.talronor.elster.kernel.enums.DirectInputUStXX;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.util.core.error.AbstractValidation;
import com.talronor.util.core.error.ErrorLevel;

import java.util.Calendar;

public class DirectInputValidator extends AbstractValidation {

    private final DirectInputModel model;

    public DirectInputValidator(DirectInputModel model) {
        super();
        this.model = model;
    }

    public void validate() throws Exception {
        clearMessages();

        validateUstvaSelection();

        if (model.getUstType() == DirectInputUStXX.USTDV) {
            validateYear();
        } else if (model.getUstType() == DirectInputUStXX.USTSV) {
            validateYear();
            validateKz38();
        }
    }

    private void validateUstvaSelection() {
        if (model.getSelectedUstVAFile() == null) {
            addMessage(ErrorLevel.ERROR, "direct.input", Message.localize("no.ustva.file.selected"));
        }
    }

    private void validateYear() {
        // Das Jahr muss gesetzt sein und sollte zwischen Vorjahr und
        // Folgejahr liegen.
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);

        // Zero is an error, while any other year more than one away from the current calendar year
        // is only a warning, so the user may go on. With a current year N, the years N-1, N and
        // N+1 pass silently and N-2 warns.
        if (model.getYear() == 0) {
            addMessage(ErrorLevel.ERROR,
                    "direct.input", Message.localize("invalid.year.should.be.current.previous.or.next"));
        } else if ((model.getYear() < (currentYear - 1)) || (model.getYear() > (currentYear + 1))) {
            addMessage(ErrorLevel.WARN, "direct.input",  Message.localize("invalid.year.should.be.current.previous.or.next"));
        }
    }

    private void validateKz38() {
        // Only negative values are errors; zero and positive amounts pass.
        if (model.getKz38() < 0) {
            addMessage(ErrorLevel.ERROR,
                    "direct.input", Message.localize("value.of.kz38.not.negativ", Message.localize("kz38.label")));
        }
    }

}

package com.talronor.elster.kernel.views.directinput;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talronor.elster.eric.Elster;
import com.talronor.elster.kernel.enums.DirectInputUStXX;
import com.talronor.elster.kernel.helpers.EricHelper;
import com.talronor.elster.kernel.helpers.XmlHelper;
import com.talronor.elster.kernel.services.ElsterXmlService;
import com.talronor.util.core.error.ErrorLevel;

import java.io.File;
import java.util.Calendar;
import java.util.function.Consumer;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.junit.jupiter.api.Test;

/**
 * Direkteingabe UStSV: Eingaben der Maske im Modell, daraus erzeugtes ELSTER-XML und die Prüfung der
 * Eingaben.
 */
class GUIDirectInputTest {

    /**
     * Jahr und Kz38, Taste für Taste in die Maske getippt, ergeben eine UStSV, die der ERiC-Stand-in
     * annimmt.
     */
    @Test
    void eingabenDerMaskeErgebenGueltigeUStSV() throws Exception {
        DirectInputModel model = maske(view -> {
            tippen(view.textYear, "2026");
            tippen(view.textKz38, "1500");
        });
        assertEquals(2026, model.getYear());
        assertEquals(1500L, model.getKz38());

        // Angaben, die sonst aus der gewählten UStVA-Sicherung kommen
        model.setTaxOffice("2115");
        model.setTaxNumber("2115081508150");
        model.setDataSupplier("Muster GmbH");
        model.setDataSupplierName("Muster GmbH");
        model.setDataSupplierStreet("Hauptstrasse 1");
        model.setDataSupplierZipCode("24937");
        model.setDataSupplierCity("Flensburg");
        ElsterXmlService service = new ElsterXmlService();
        String xml = service.buildElsterXmlFor(model, true);
        try (Elster elster = EricHelper.getElster()) {
            elster.validiere(xml, service.getDataTypeVersion(xml));
        }
        assertEquals("2026", text(xml, "Jahr"));
        assertEquals("1500", text(xml, "Kz38"));
    }

    /** Ein fehlendes Jahr ist ein Fehler, ein Jahr fern des aktuellen eine Warnung. */
    @Test
    void ungueltigesJahrWirdGemeldet() throws Exception {
        DirectInputModel model = new DirectInputModel();
        model.setUstType(DirectInputUStXX.USTSV);
        model.setSelectedUstVAFile(new File("UV20260205120000ustva_2026_01_v.txt"));
        DirectInputValidator validator = new DirectInputValidator(model);

        validator.validate();
        assertEquals(ErrorLevel.ERROR, validator.getMessages().getHighestLevel());

        model.setYear(Calendar.getInstance().get(Calendar.YEAR) - 3);
        validator.validate();
        assertEquals(ErrorLevel.WARN, validator.getMessages().getHighestLevel());
    }

    /** Baut die Maske wie GUIMain.showDirectInput (ohne Hauptfenster, nicht sichtbar) und gibt ein. */
    private static DirectInputModel maske(Consumer<GUIDirectInput> eingabe) throws Exception {
        DirectInputModel model = new DirectInputModel();
        model.setUstType(DirectInputUStXX.USTSV);
        GUIDirectInput view = new GUIDirectInput();
        view.setModel(model);
        SwingUtilities.invokeAndWait(() -> {
            view.initUI();
            try {
                eingabe.accept(view);
            } finally {
                view.window.dispose();
            }
        });
        // Die Maske übernimmt die Eingaben erst nach dem Tastendruck ins Modell.
        SwingUtilities.invokeAndWait(() -> { });
        return model;
    }

    /** Tippt wie die Tastatur: jede Ziffer ersetzt die Auswahl am Ende des Felds. */
    private static void tippen(JFormattedTextField field, String text) {
        for (char c : text.toCharArray()) {
            field.setCaretPosition(field.getDocument().getLength());
            field.replaceSelection(String.valueOf(c));
        }
    }

    private static String text(String xml, String name) throws Exception {
        for (Element e : XmlHelper.loadXml(xml).getDescendants(Filters.element())) {
            if (e.getName().equals(name) && e.getParentElement().getName().equals("Umsatzsteuersondervorauszahlung")) {
                return e.getText();
            }
        }
        return null;
    }
}

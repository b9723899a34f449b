/*
 * Connects a TaxNumberGenerationView dialog to an Elster instance. The constructor binds listeners
 * and fills the Bundesland combo, and each Bundesland selection reloads the Finanzamt combo.
 * Generate passes the typed number and both selected ids to formatAsElsterSteuerNr, then shows the
 * result. Failures appear as error dialogs rather than propagating, and loop shows the modal
 * dialog.
 */
package com.talronor.elster.eric.taxnumber;

import com.talronor.elster.eric.Bundesland;
import com.talronor.elster.eric.Elster;
import com.talronor.elster.eric.Finanzamt;
import com.talronor.elster.eric.resources.Message;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

public class TaxNumberGenerationController {
    // Hinweis zu "original" Steuernummern aus Schleswig-Holstein und Bremen
    private static final String SCHLESWIG_HOLSTEIN = "21"; 
    private static final String BREMEN = "24"; 
    
	private final TaxNumberGenerationView view;
	private final Elster elster;

	public TaxNumberGenerationController(TaxNumberGenerationView view, Elster elster) {
		super();
		this.view = view;
		this.elster = elster;
		bindActions();
	}

	private void bindActions() {
		view.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				actionOnExit();
			}
		});
		view.buttonCancel.addActionListener(e -> { actionOnExit(); } );
		view.buttonGenerate.addActionListener(e -> { actionOnGenerate(); } );

		// This listener is registered before the combo is filled, so selecting the first entry
		// below loads that entry's Finanzamt list. The list is cleared first so entries of the
		// previous Bundesland never remain.
		view.comboState.addActionListener(e -> {
				Bundesland selected = (Bundesland)view.comboState.getSelectedItem();
				view.comboTaxOffice.removeAllItems();
				if (selected != null) {
					try {
						for (Finanzamt taxOffice : elster.getFinanzaemter(selected.getId())) {
							view.comboTaxOffice.addItem(taxOffice);
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(view, ex.getMessage(), view.getTitle(), JOptionPane.ERROR_MESSAGE);
					}
				}
			} );
		try {
			for (Bundesland state : elster.getBundeslaender()) {
				view.comboState.addItem(state);
			}
			// If getBundeslaender returns nothing, index 0 does not exist and this call throws;
			// the catch below shows that in a dialog.
			view.comboState.setSelectedIndex(0);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(view, e.getMessage(), view.getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void actionOnExit() {
        view.dispose();
	}

	/**
	 * Clears the old result first, so a failed run leaves the field empty. If either combo has no
	 * selection, getId throws a NullPointerException, which is caught and shown like any other
	 * error. A clipboard failure is reported even though the result is already displayed.
	 */
	private void actionOnGenerate() {
		try {
			view.textElsterTaxNumber.setText("");
			String taxNumber = view.textTaxNumber.getText();
			Bundesland state = (Bundesland)view.comboState.getSelectedItem();
			Finanzamt taxOffice = (Finanzamt)view.comboTaxOffice.getSelectedItem();
			String elsterTaxNumber = elster.formatAsElsterSteuerNr(taxNumber, state.getId(), taxOffice.getId());
			view.textElsterTaxNumber.setText(elsterTaxNumber);
			if (view.checkToClipboard.isSelected()) {
				copyToClipboard(elsterTaxNumber);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(view, e.getMessage(), view.getTitle(), JOptionPane.ERROR_MESSAGE);
			showHintToMessage(e.getMessage());
		}
	}

    /**
     * Shows the extra hint only when the message starts with the given error prefix, contains the
     * invalid-number text, and the selected Bundesland id equals SCHLESWIG_HOLSTEIN or BREMEN.
     */
    private void showHintToMessage(String message) {
        // Hinweis zu "original" Steuernummern aus Schleswig-Holstein und Bremen
        if (message != null && message.startsWith("ERiC-Fehler 610001034") && message.contains("Ungültige Steuernummer")) {
            Bundesland state = (Bundesland)view.comboState.getSelectedItem();
            if (state != null && (SCHLESWIG_HOLSTEIN.equals(state.getId()) || BREMEN.equals(state.getId()))) {
                JOptionPane.showMessageDialog(view, Message.localize("hint.wrong.tax.number.format.bremen"), 
                    view.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

	/**
	 * Rewraps any clipboard failure as a plain Exception, with the cause's text appended directly
	 * after the localized prefix.
	 */
	private void copyToClipboard(String text) throws Exception {
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection stringSelection = new StringSelection(text);
			clipboard.setContents(stringSelection, null);
		} catch (Exception e) {
			String msg = Message.localize("error.copy.to.clipboard") + e.getMessage();
			throw new Exception(msg);
		}
	}

	public void loop() {
	    this.view.setVisible(true);
	}

}

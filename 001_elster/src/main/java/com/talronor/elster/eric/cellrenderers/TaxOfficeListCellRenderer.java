/*
 * Swing list renderer that shows a Finanzamt by its name, or as localized text built from its id
 * and name when withId is set. Other values go straight to the default renderer.
 */
package com.talronor.elster.eric.cellrenderers;

import com.talronor.elster.eric.Finanzamt;
import com.talronor.elster.eric.resources.Message;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class TaxOfficeListCellRenderer extends DefaultListCellRenderer {
	private boolean withId = false;

	public TaxOfficeListCellRenderer() {
		super();
	}

	public TaxOfficeListCellRenderer(boolean withId) {
		super();
		this.withId = withId;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {

		if (value instanceof Finanzamt) {
			Finanzamt item = (Finanzamt)value;
			String itemText = item.getName();
			if (withId) {
				// The key item.format.state receives the id as its first argument and the name as
				// its second, so that pattern decides the layout. If the key is missing,
				// Message.localize returns the key followed by (id/name).
				itemText = Message.localize("item.format.state", item.getId(), item.getName());
			}
			return super.getListCellRendererComponent(list, itemText, index, isSelected, cellHasFocus);
		}

		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

	}
}

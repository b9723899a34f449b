/*
 * Swing list renderer that shows a Bundesland by its name, or as a localized id-and-name text when
 * withId is set. Any other value goes unchanged to the default renderer.
 */
package com.talronor.elster.eric.cellrenderers;

import com.talronor.elster.eric.Bundesland;
import com.talronor.elster.eric.resources.Message;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class StateListCellRenderer extends DefaultListCellRenderer {
	private boolean withId = false;

	public StateListCellRenderer() {
		super();
	}

	public StateListCellRenderer(boolean withId) {
		super();
		this.withId = withId;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {

		// Only the display text is replaced; selection and focus colours still come from
		// DefaultListCellRenderer. Null and non-Bundesland values fall through to the plain call
		// below.
		if (value instanceof Bundesland) {
			Bundesland item = (Bundesland)value;
			String itemText = item.getName();
			if (withId) {
				itemText = Message.localize("item.format.state", item.getId(), item.getName());
			}
			return super.getListCellRendererComponent(list, itemText, index, isSelected, cellHasFocus);
		}

		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

	}
}

/*
 * Holds a fixed value and description, and toString chooses which of them to show according to a
 * DisplayType set at construction.
 */
package com.talronor.util.core.combobox;

public class ValueDescriptionItem {

	public static enum DisplayType {
		ONLY_VALUE, ONLY_DESCRIPTION, VALUE_WITH_DESCRIPTION
	};

	private final String value;
	private final String description;
	private final DisplayType displayType;

	public ValueDescriptionItem(String value) {
		// The one-argument form uses an empty description and shows only the value.
		this(value, "", DisplayType.ONLY_VALUE);
	}

	public ValueDescriptionItem(String value, String description) {
		// The two-argument form shows only the description.
		this(value, description, DisplayType.ONLY_DESCRIPTION);
	}

	public ValueDescriptionItem(String value, String description, DisplayType displayType) {
		this.value = value;
		this.description = description;
		this.displayType = displayType;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public DisplayType getDisplayType() {
		return displayType;
	}

	@Override
	public String toString() {
		if (displayType == DisplayType.ONLY_VALUE) {
			return value;
		} else if (displayType == DisplayType.ONLY_DESCRIPTION) {
			return description;
		}

		// Reached for VALUE_WITH_DESCRIPTION or a null displayType; value "01" with description
		// "Norte" gives "01    Norte", joined by four spaces.
		return value + "    " + description;
	}

}

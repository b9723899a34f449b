/*
 * Holds the dialog's inputs (captions, current path, file filter, known values) and its outcome
 * (result value, known-value flag, leaveOK). Blank captions fall back to localized defaults when
 * they are read. The drive list is rebuilt from the file-system roots on each call. The view reads
 * the model to fill its controls, and the controller writes the outcome back.
 */
package com.talronor.util.core.pathchange;

import com.talronor.util.core.combobox.ValueDescriptionItem;
import com.talronor.util.core.resources.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

public class PathChangeModel {

	private String viewCaption = "";
	private String fieldCaption = "";
	private String currentValue = "";
	/**
	 * Cleared by the view's constructor, so a reused model does not show an old result.
	 */
	private String resultValue = "";
	private FileNameExtensionFilter fileSelectionFilter = null;
	
	private boolean useKnownValue = false;
	private List<String> selectableKnownValues = new ArrayList<>();
	
	/**
	 * Only the controller's OK path sets this, and only to true.
	 */
	private boolean leaveOK = false;

	public String getViewCaption() {
		// A null caption throws here when read; blank or whitespace-only captions return the
		// localized default. getFieldCaption follows the same rule.
		if (viewCaption.trim().isEmpty())
			return Message.localize("view.drivechange.default.caption");
		else
			return viewCaption;
	}
	
	public void setViewCaption(String viewCaption) {
		this.viewCaption = viewCaption;
	}
	
	public String getFieldCaption() {
		if (fieldCaption.trim().isEmpty()) 
			return Message.localize("label.default.field.name");
		else
			return fieldCaption;
	}
	
	public void setFieldCaption(String fieldCaption) {
		this.fieldCaption = fieldCaption;
	}
	
	public String getCurrentValue() {
		return currentValue;
	}
	
	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}

	public String getResultValue() {
		return resultValue;
	}

	public void setResultValue(String resultValue) {
		this.resultValue = resultValue;
	}

	public FileNameExtensionFilter getFileSelectionFilter() {
		return fileSelectionFilter;
	}

	public void setFileSelectionFilter(FileNameExtensionFilter fileSelectionFilter) {
		this.fileSelectionFilter = fileSelectionFilter;
	}
	
	/**
	 * Starts with an entry whose value and description are empty, giving the combo a neutral first
	 * choice. Each root follows, with its absolute path as the value (for example "C:\" on
	 * Windows) and the system display name as the description.
	 */
	public List<ValueDescriptionItem> getDrives() {
		List<ValueDescriptionItem> result = new ArrayList<>();
		FileSystemView fsv = FileSystemView.getFileSystemView();
		result.add(new ValueDescriptionItem("", "", ValueDescriptionItem.DisplayType.VALUE_WITH_DESCRIPTION));
		for ( File root : File.listRoots() ) {
	        result.add(new ValueDescriptionItem(root.getAbsolutePath(), fsv.getSystemDisplayName(root), ValueDescriptionItem.DisplayType.VALUE_WITH_DESCRIPTION));
		}
		return result;
	}

	public boolean isLeaveOK() {
		return leaveOK;
	}

	public void setLeaveOK(boolean leaveOK) {
		this.leaveOK = leaveOK;
	}

	public boolean isUseKnownValue() {
		return useKnownValue;
	}

	public void setUseKnownValue(boolean useKnownValue) {
		this.useKnownValue = useKnownValue;
	}

	public List<String> getSelectableKnownValues() {
		return selectableKnownValues;
	}

	public void setSelectableKnownValues(List<String> selectableKnownValues) {
		// Null becomes an empty list, so the view can always call toArray; a non-null list is
		// stored as passed.
		this.selectableKnownValues = selectableKnownValues == null ? new ArrayList<>() : selectableKnownValues;
	}

}

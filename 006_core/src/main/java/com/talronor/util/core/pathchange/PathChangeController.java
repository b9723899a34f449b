/*
 * Wires the dialog's buttons and drive combo to actions that edit the result field and, on OK,
 * store an accepted value in the model and close the dialog. The view's public components are read
 * directly. The model records the outcome in resultValue and leaveOK, which callers read after the
 * modal dialog returns. The service supplies the drive-letter rewrite and the chooser's starting
 * location.
 */
package com.talronor.util.core.pathchange;

import com.talronor.util.core.combobox.ValueDescriptionItem;
import com.talronor.util.core.resources.Message;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

public class PathChangeController {
	
	private PathChangeModel model = null; 
	private PathChangeView view = null;
	private PathChangeService service = new PathChangeService();
	
	public PathChangeController(PathChangeModel model, PathChangeView view) {
		this.model = model;
		this.view = view;
		// Listeners are attached only here, so the view's components must already exist when the
		// controller is built.
		bindActions();
	}
	
	private void bindActions() {
		
		view.buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				view.dispose();
			}
		});
		
		view.buttonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});

		view.buttonFileSelection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionSelectFile();
			}
		});
		
		view.comboChangeDriveTo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The first combo entry has an empty value, and updateResultValue ignores blank
				// drives, so picking that entry leaves the result field unchanged.
				ValueDescriptionItem item = (ValueDescriptionItem)view.comboChangeDriveTo.getSelectedItem();
				updateResultValue(item.getValue());
			}
		});

	}
	
	/**
	 * Accepts in three ways: the known-value combo text when the checkbox is set, an empty path
	 * that clears the value, or a path naming an existing regular file. Anything else shows an
	 * error and keeps the dialog open with leaveOK untouched.
	 */
	protected void actionOK() {
		
		model.setUseKnownValue(view.checkUseValidValues.isSelected());
		if (model.isUseKnownValue()) {
			// StringUtils.trim returns null for a null selection, so an untouched combo gives a
			// null result value.
			String value = StringUtils.trim((String)view.comboKnownValue.getSelectedItem());
			model.setResultValue(value);
			model.setLeaveOK(true);
			view.dispose();
		}
		else {
			String path = StringUtils.trimToEmpty(view.textResultValue.getText());
			if (path.isEmpty()) {
				model.setResultValue(path);
				model.setLeaveOK(true);
				view.dispose();
			}
			else {
				File validFile = new File(path);
				// A folder or a missing path fails here; for example, "E:\temp" is rejected when
				// it is a directory.
				if (validFile.exists() && validFile.isFile()) {
					model.setResultValue(path);
					model.setLeaveOK(true);
					view.dispose();
				}
				else {
					JOptionPane.showMessageDialog(view, Message.localize("error.x.doesnt.exists.or.not.a.file", path), view.getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	protected void actionSelectFile() {
		JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle(model.getFieldCaption());
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfc.setFileFilter(model.getFileSelectionFilter());
		// The result field is tried before the current value. The first non-blank one that exists,
		// or whose parent exists, becomes the start location.
		File path = service.findCurrentDirectory(view.textResultValue.getText(), view.textCurrentValue.getText());
		if (path == null) {
			jfc.setCurrentDirectory(null);
		}
		else {
			// A file, or a file that does not exist yet, is preselected inside its parent folder.
			// A null directory makes the chooser open in its default location.
			if (path.isDirectory()) { 
				jfc.setCurrentDirectory(path);
			}
			else { 
				jfc.setCurrentDirectory(path.getParentFile());
				jfc.setSelectedFile(path);
			}
		}		
		jfc.setAcceptAllFileFilterUsed(false); 
		int retVal = jfc.showDialog(view, Message.localize("filechooser.approve.button"));
		
		if (retVal == JFileChooser.APPROVE_OPTION) {
			view.textResultValue.setText(jfc.getSelectedFile().toString());
			view.textResultValue.setToolTipText(view.textResultValue.getText());
		}

		
	}

	/**
	 * Builds the new path from the current value, not the edited result, so repeated drive changes
	 * never compound. For example, current "E:\temp\cert.txt" with drive "C:\" gives
	 * "C:\temp\cert.txt".
	 */
	protected void updateResultValue(String newDrive) {
		if (!newDrive.trim().isEmpty()) {
			String newPath = service.changeDriveInPath(view.textCurrentValue.getText(), newDrive);
			view.textResultValue.setText(newPath);
			view.textResultValue.setToolTipText(newPath);
		}
	}

	/**
	 * The view is modal, so this call blocks until the dialog is disposed; afterwards the model
	 * holds the outcome.
	 */
	public void loop() {
		view.setVisible(true);
	}
	
}

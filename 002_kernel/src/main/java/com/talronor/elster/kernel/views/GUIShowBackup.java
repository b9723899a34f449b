package com.talronor.elster.kernel.views;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.swing.AdvancedListSelectionModel;
import ca.odell.glazedlists.swing.AdvancedTableModel;
import ca.odell.glazedlists.swing.GlazedListsSwing;

import com.talronor.elster.kernel.enums.Modul;
import com.talronor.elster.kernel.filefilters.BackupUStDVFileFilter;
import com.talronor.elster.kernel.filefilters.BackupUStSVFileFilter;
import com.talronor.elster.kernel.filefilters.BackupUStVAFileFilter;
import com.talronor.elster.kernel.filefilters.BackupUStXXFileFilter;
import com.talronor.elster.kernel.filefilters.BackupZMFileFilter;
import com.talronor.elster.kernel.helpers.ElsterFileHelper;
import com.talronor.elster.kernel.helpers.FileHelper;
import com.talronor.elster.kernel.helpers.GuiHelper;
import com.talronor.elster.kernel.models.ElsterFile;
import com.talronor.elster.kernel.models.ModelConfig;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.util.core.error.ErrorInfo;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the backup files of the active module. A right click on a row offers to open that file's
 * result protocol.
 */
public class GUIShowBackup extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(GUIShowBackup.class);

	/*
	 * Components
	 */
	private JLabel labelTaxType = new JLabel(Message.localize("tax.type.selection.label"));
	private JTable tableData = null;

	// PopupMenu
	private JPopupMenu popupMenu = new JPopupMenu();
	private JMenuItem menuDisplayResult = new JMenuItem(Message.localize("display.protocol.popup"));

	// Table Model
	private final EventList<File> backupFiles = new BasicEventList<>();
	private EventList<File> selectedBackupFiles;

	// Display
	private DisplayFiles displayFiles = null;
	private ButtonGroup optionGroupDisplayFiles = new ButtonGroup();
	private JRadioButton optionDisplayAllFiles = new JRadioButton(Message.localize("all.files.option"));
	private JRadioButton optionDisplayOnlyUstvaFiles = new JRadioButton(Message.localize("only.ustva.files.option"));
	private JRadioButton optionDisplayOnlyUstdvFiles = new JRadioButton(Message.localize("only.ustdv.files.option"));
	private JRadioButton optionDisplayOnlyUstsvFiles = new JRadioButton(Message.localize("only.ustsv.files.option"));

	public GUIShowBackup() {
		initComponents();
	}

	/*
	 * private methods
	 */
	/**
	 * init components
	 */
	private void initComponents() {
		setTitle(Message.localize("backup.directory.title." + ModelConfig.getInstance().getActiveModul()));
		setResizable(true);
		setSize(600, 400);
		setLayout(new MigLayout());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// The dialog is centered after setSize, so it is centered using the 600x400 size.
		GuiHelper.centerWindow(this);

		// This call already fills backupFiles through refreshDisplayingFiles, so the table built
		// next starts with the initial file list.
		buildSeletionDisplayingFiles();
		buildPopup();
		buildTable();

		GuiHelper.setWindowIcon(this);
	}

	/**
	 * build selection for type of displaysd backup files
	 */
	private void buildSeletionDisplayingFiles() {
		// The type radio buttons exist only for the USTVA module. Every other module always shows
		// ALL.
		if (ModelConfig.getInstance().getActiveModul() == Modul.USTVA) {
			/*
			 * Papenl with Choose for Displaying Files
			 */
			JPanel panel = new JPanel(new MigLayout());

			optionGroupDisplayFiles.add(optionDisplayAllFiles);
			optionGroupDisplayFiles.add(optionDisplayOnlyUstvaFiles);
			optionGroupDisplayFiles.add(optionDisplayOnlyUstdvFiles);
			optionGroupDisplayFiles.add(optionDisplayOnlyUstsvFiles);

			// Label for tax type selection
			panel.add(labelTaxType, "");

			// Display files
			ActionListener al = e -> refreshDisplayingFiles(DisplayFiles.valueOf(e.getActionCommand()));
			panel.add(optionDisplayAllFiles, "");
			optionDisplayAllFiles.setActionCommand(DisplayFiles.ALL.name());
			optionDisplayAllFiles.addActionListener(al);

			panel.add(optionDisplayOnlyUstvaFiles, "");
			optionDisplayOnlyUstvaFiles.setToolTipText(Message.localize("only.ustva.files.option.tooltip"));
			optionDisplayOnlyUstvaFiles.setActionCommand(DisplayFiles.ONLY_USTVA.name());
			optionDisplayOnlyUstvaFiles.addActionListener(al);

			panel.add(optionDisplayOnlyUstdvFiles, "");
			optionDisplayOnlyUstdvFiles.setToolTipText(Message.localize("only.ustdv.files.option.tooltip"));
			optionDisplayOnlyUstdvFiles.setActionCommand(DisplayFiles.ONLY_USTDV.name());
			optionDisplayOnlyUstdvFiles.addActionListener(al);

			panel.add(optionDisplayOnlyUstsvFiles, "");
			optionDisplayOnlyUstsvFiles.setToolTipText(Message.localize("only.ustsv.files.option.tooltip"));
			optionDisplayOnlyUstsvFiles.setActionCommand(DisplayFiles.ONLY_USTSV.name());
			optionDisplayOnlyUstsvFiles.addActionListener(al);

			// Initial display all files
			optionDisplayAllFiles.setSelected(true);

			add(panel, "w 100%, wrap");
		}

		// call it for initial display
		refreshDisplayingFiles(DisplayFiles.ALL);
	}

	/**
	 * BuildPopup
	 */
	private void buildPopup() {
		/*
		 * menu Item for Popup
		 */
		menuDisplayResult = new JMenuItem(Message.localize("display.protocol.popup"));
		menuDisplayResult.addActionListener(e -> execPreviewResult());
		popupMenu.add(menuDisplayResult);
	}

	/**
	 * build table with backup files list
	 */
	private void buildTable() {
		// The thread proxy lists pass changes to backupFiles on to the Swing event thread, so the
		// table only sees them there.
		AdvancedTableModel<File> backupFileTableModel = GlazedListsSwing.eventTableModelWithThreadProxyList(backupFiles,
				new BackupFilesTableFormat(ModelConfig.getInstance().getActiveModul()));
		AdvancedListSelectionModel<File> backupFileSelectionModel = GlazedListsSwing.eventSelectionModelWithThreadProxyList(backupFiles);

		// A live view of the selected rows. execPreviewResult iterates over it.
		selectedBackupFiles = backupFileSelectionModel.getSelected();

		tableData = new JTable(backupFileTableModel);
		tableData.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		tableData.setCellSelectionEnabled(false);
		tableData.setColumnSelectionAllowed(false);
		tableData.setRowSelectionAllowed(true);
		// The table must use this selection model. With any other model, selectedBackupFiles never
		// reflects the table selection. The selection mode is set on it afterwards.
		tableData.setSelectionModel(backupFileSelectionModel);
		tableData.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableData.doLayout();

		// ScrollPane für Tabelle
		JScrollPane scrollTable = new JScrollPane(tableData);

		/*
		 * Enable popup menu for table
		 */
		tableData.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Only the release event is checked. Platforms that report the popup trigger on
				// mouse press (X11) flag it there, so the right button counts as the trigger too.
				if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
					// select row before show popup
					int maxrows = tableData.getModel().getRowCount();
					// The row under the pointer is selected first, so the popup acts on it. A
					// click below the last row (-1) keeps the previous selection.
					if (maxrows > 0) {
						int toRow = tableData.rowAtPoint(e.getPoint());
						if (toRow != -1) {
							tableData.setRowSelectionInterval(toRow, toRow);
						}
					}

					// check enabling of menu items
					if (tableData.getSelectedRowCount() > 0 && popupMenu != null) {
						popupMenu.show(tableData, e.getX(), e.getY());
					}

				}
			}
		});

		// add tble to dialog
		add(scrollTable, "w 100%, h 100%, wrap");
	}

	/**
	 * check for work for requires, on success set cursor to WAIT
	 * 
	 * @param requires
	 * @return false on error
	 */
	private boolean beginWork(int requires) {
		try {

			// enable by Model
			ModelConfig cfg = ModelConfig.getInstance();
			if (!cfg.validForRequirement(requires)) {
				StringBuilder sb = new StringBuilder();
				for (ErrorInfo msg : cfg.getErrors()) {
					sb.append("\n - ").append(msg.getMessage());
				}

				JOptionPane.showMessageDialog(this, Message.localize("function.requires.error", sb.toString()), getTitle(), JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// set Cursor for Work
			getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			return true;

		} catch (Exception e) {
			log.error("beginWork", e);
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}

		return false;
	}

	/**
	 * Run after Work, set cursor back
	 */
	private void endWork() {
		// set Cursor back to default
		getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	private void execPreviewResult() {
		// check row selected
		if (tableData.getSelectedRowCount() > 0) {
			// Each file has its own try block, so one failing file does not stop the others.
			// endWork below runs even when beginWork refused, which simply resets the cursor.
			if (beginWork(ModelConfig.REQUIREMENT_VALIDCFG)) {
				for (File selected : selectedBackupFiles) {
					// display Result for each selected file
					try {
						// Main files take the protocol name from their ElsterFile. Other files use
						// the base name plus ".result.pdf" in the same folder, e.g. "a.b.xml"
						// becomes "a.b.result.pdf", since only the last extension is removed.
						if (isMainModulFile(selected)) {
							// build ElsterFile for Tax Archive
							ElsterFile f = ElsterFileHelper.buildElsterFile(selected);

							// result file
							File protokoll = new File(selected.getParent(), f.getSendProtokollName());

							// show File in standard application
							FileHelper.showFileInStandardApplication(protokoll);
						} else {
							// result file
							File protokoll = new File(
									FilenameUtils.concat(selected.getParent(), FilenameUtils.getBaseName(selected.getName()) + ".result.pdf"));

							// show File in standard application
							FileHelper.showFileInStandardApplication(protokoll);
						}

					} catch (Exception e) {
						log.error("Anzeige Protokoll zu " + selected.getName(), e);
						StringBuilder sb = new StringBuilder(StringUtils.defaultString(e.getMessage())).append("\n").append(Message.localize("filename.message", selected.getName()));
						JOptionPane.showMessageDialog(this, sb.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
					}
				}
			}

			endWork();
		}
	}

	/**
	 * return true if the file is main backup for Tax tank (UV... or ZM...)
	 * 
	 * @param file
	 * @return true if main file
	 */
	private boolean isMainModulFile(File file) {
		// The prefix match ignores case, so "uv..." and "zm..." also count as main files.
		return (StringUtils.startsWithIgnoreCase(file.getName(), "UV") || StringUtils.startsWithIgnoreCase(file.getName(), "ZM"));
	}

	/**
	 * type of selection for displaying backup files in dialog
	 * 
	 */
	public enum DisplayFiles {
		ALL, ONLY_USTVA, ONLY_USTDV, ONLY_USTSV;
	}

	/**
	 * refresh backup table with new selection of files to display
	 * 
	 * @param displaying type of displying files
	 */
	private void refreshDisplayingFiles(DisplayFiles displaying) {
		// store current displsy
		this.displayFiles = displaying;

		// clear list od files
		backupFiles.clear();

		// add list of main files to model
		backupFiles.addAll(listOfMainFiles(displaying));
	}

	/**
	 * return list of main files in backup dir
	 * 
	 * @param displaying type of selection for backup files
	 * @return List of backup main files
	 */
	private List<File> listOfMainFiles(DisplayFiles displaying) {
		// get all files in Backup Directory
		File bkdir = new File(ElsterFileHelper.getBackupPath());
		// listFiles returns null when the backup directory is missing or cannot be read. That case
		// yields an empty list instead of an error.
		File[] bkfs = bkdir.listFiles(getFileFilter4Backup(displaying));

		if (bkfs == null) {
			return new ArrayList<>();
		} else {
			// return list of backup files
			return Arrays.asList(bkfs);
		}
	}

	/**
	 * return file filter for display/select all backup files
	 * 
	 * @param displaying type of selection for backup files
	 * @return filter for backup files list
	 */
	private FileFilter getFileFilter4Backup(GUIShowBackup.DisplayFiles displaying) {
		// For ZM the display selection is ignored. For all other modules, ALL falls back to the
		// UStXX filter.
		FileFilter ff = null;

		// select file filter by active modul
		switch (ModelConfig.getInstance().getActiveModul()) {
		case ZM:
			ff = new BackupZMFileFilter();
			break;

		default:

			// get file filter by type of selection
			switch (displaying) {
			case ONLY_USTVA:
				ff = new BackupUStVAFileFilter();
				break;

			case ONLY_USTDV:
				ff = new BackupUStDVFileFilter();
				break;

			case ONLY_USTSV:
				ff = new BackupUStSVFileFilter();
				break;

			case ALL:
			default:
				ff = new BackupUStXXFileFilter();
			}
			break;
		}

		// return FileFilter
		return ff;
	}
}

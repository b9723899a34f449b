/*
 * Supplies the column layout for a GlazedLists table whose rows are backup files, with five text
 * columns: file name, tax kind, send time, file modification time and a note. Column indices come
 * from the static counter in declaration order. Every per-column method compares against those
 * constants and throws IllegalStateException for any other index. Send time and tax kind are read
 * from the file name, while the note checks whether a companion file exists on disk.
 */
package com.talronor.elster.kernel.views;

import ca.odell.glazedlists.gui.AdvancedTableFormat;

import com.talronor.elster.kernel.enums.Modul;
import com.talronor.elster.kernel.models.ModelConfig;
import com.talronor.elster.kernel.resources.Message;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/*
 * Spaltenformat für die Tabelle der Backup-/Sicherungsdateien.
 */

public class BackupFilesTableFormat implements AdvancedTableFormat<File> {
	
	/**
	 * Starts at -1 so that the first ++ yields 0; once the constants below have run it holds the
	 * last index, 4.
	 */
	private static int columnCounter = -1;
	
	// Spalten
	private static final int FILE_NAME = ++columnCounter;
	private static final int TAX_TYPE = ++columnCounter;
	private static final int SEND_DATE = ++columnCounter;
	private static final int CREATE_DATE = ++columnCounter;
	/**
	 * Reordering these declarations reorders the columns. A new column needs its constant here and
	 * a branch in each per-column method, otherwise those methods throw for it.
	 */
	private static final int INFO = ++columnCounter;
	
	private SimpleDateFormat sdfDisplay = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss");
	private SimpleDateFormat sdfInFile = new SimpleDateFormat("yyyyMMddHHmmss");
	
	private final Modul currentModul;
	
	public BackupFilesTableFormat(Modul currentModul){
		this.currentModul = currentModul;
	}
	
	@Override
	public int getColumnCount() {
		// Last index plus one, so 5 with the constants above.
		return columnCounter + 1;
	}
	
	@Override
	public String getColumnName(int column) {
		if ( column == FILE_NAME ){
			return Message.localize("name.column");
		}
		else if ( column == TAX_TYPE ) {
			return Message.localize("tax.type.column");
		}
		else if ( column == SEND_DATE ) {
			return Message.localize("send.date.column");
		}
		else if ( column == CREATE_DATE ) {
			return Message.localize("create.date.column");
		}
		else if ( column == INFO ) {
			return Message.localize("info.column");
		}
		
		throw new IllegalStateException();
	}
	
	@Override
	public Object getColumnValue(File baseObject, int column) {
		if ( column == FILE_NAME ){
			return baseObject.getName();
		}
		else if ( column == TAX_TYPE ) {
			return getTaxType(baseObject);
		}
		else if ( column == SEND_DATE ) {
			return getFmtSendDate(baseObject.getName());
		}
		else if ( column == CREATE_DATE ) {
			// File.lastModified returns 0 for a file that does not exist or cannot be read, so
			// such a row shows the start of the epoch.
			return sdfDisplay.format(new Date(baseObject.lastModified()));
		}
		else if ( column == INFO ) {
			return getInfo(baseObject);
		}
		
		throw new IllegalStateException();
	}
	
	private String getTaxType(File f) {
		String result = "";
		// Chooses by the module currently active in ModelConfig, not by the module passed to the
		// constructor. In the default branch the name prefix SV or DV selects a label, and any
		// other prefix falls back to the third label.
		switch (ModelConfig.getInstance().getActiveModul()) {
			case ZM:
				result = Message.localize("tax.type.zm.text");
				break;
			
			default:
				if (StringUtils.startsWith(f.getName(), "SV")) {
					result = Message.localize("tax.type.ustsv.text");
				}
				else if (StringUtils.startsWith(f.getName(), "DV")) {
					result = Message.localize("tax.type.ustdv.text");
				}
				else {
					result = Message.localize("tax.type.ustva.text");
				}
				
				break;
		}
		
		return result;
	}
	
	private String getFmtSendDate(String fname) {
		// Expects characters 2 to 15 to be a yyyyMMddHHmmss stamp following a two-letter prefix. A
		// name shorter than 16 characters makes substring throw here, outside the try.
		String serialDate = fname.substring(2, 16);
		try {
			Date date = sdfInFile.parse(serialDate);
			
			return sdfDisplay.format(date);
		} catch (Exception e) {
			// If the 14 characters do not parse as a date, they are shown unchanged instead of
			// failing the row.
			return serialDate;
		}
	}
	
	private String getInfo(File f) {
		String result = "";
		
		switch (currentModul) {
			case ZM:
				break;
			
			default:
				if (StringUtils.startsWith(f.getName(), "UV")) {
					// Derives the companion data file by removing the first _v before a dot,
					// ignoring case, so UVabc_V.xml maps to UVabc.xml in the same folder. A name
					// without _v. maps to itself, which exists, so no note is shown.
					File df = new File(f.getParent(), f.getName().replaceFirst("(?i)_v\\.", "."));
					if (!df.exists()) {
						result = Message.localize("associated.data.file.missing.text");
					}
				}
				
				break;
		}
		
		return result;
	}
	
	@Override
	public Class<?> getColumnClass(int column) {
		if ( column == FILE_NAME ){
			return String.class;
		}
		else if ( column == TAX_TYPE ) {
			return String.class;
		}
		else if ( column == SEND_DATE ) {
			return String.class;
		}
		else if ( column == CREATE_DATE ) {
			return String.class;
		}
		else if ( column == INFO ) {
			return String.class;
		}
		
		throw new IllegalStateException();
	}
	
	@Override
	public Comparator<?> getColumnComparator(int column) {
		return null;
	}
}

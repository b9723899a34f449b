/*
 * Holds the state of the direct-input form and reports each field change through the inherited pcs
 * property-change support, under the PROPERTY_ names below. The controller listens for selection
 * changes so it can fill or clear the tax and supplier fields. It also refills ustvaFiles with the
 * UStVA backups it finds. The declaration kind in ustType decides the title and which checks
 * DirectInputValidator runs.
 */
package com.talronor.elster.kernel.views.directinput;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;

import com.talronor.elster.kernel.enums.DirectInputUStXX;
import com.talronor.elster.kernel.models.AbstractModel;
import com.talronor.elster.kernel.resources.Message;
import com.talronor.elster.kernel.views.GUIMain;

import java.io.File;

public class DirectInputModel extends AbstractModel {

    /**
     * Thread-safe event list wrapping a basic list. The controller clears and refills it in place,
     * so the reference stays the same for anything bound to it.
     */
    private final EventList<File> ustvaFiles = GlazedLists.threadSafeList(new BasicEventList<>());

    /**
     * Main window the controller uses for progress and error messages; null until setParent is
     * called.
     */
    private GUIMain parent = null;

    private DirectInputUStXX ustType = null;

    /**
     * Null means no backup is chosen, which the validator reports as an error.
     */
    private File selectedUstVAFile = null;
    /**
     * The strings start as "" rather than null, the same value the controller writes when the
     * selection is cleared.
     */
    private String taxNumber = "";
    private String taxOffice = "";
    private String dataSupplier = "";
    private String dataSupplierName = "";
    private String dataSupplierStreet = "";
    private String dataSupplierZipCode = "";
    private String dataSupplierCity = "";
    /**
     * Zero means the year is unset, and the validator treats that as an error.
     */
    private int year = 0;
    /**
     * Checked by the validator only for USTSV, where negative values fail and zero passes.
     */
    private long kz38 = 0L;

    public static final String PROPERTY_TAX_NUMBER = "taxNumber";
    public static final String PROPERTY_TAX_OFFICE = "taxOffice";
    public static final String PROPERTY_DATA_SUPPLIER = "dataSupplier";
    public static final String PROPERTY_DATA_SUPPLIER_NAME = "dataSupplierName";
    public static final String PROPERTY_DATA_SUPPLIER_STREET = "dataSupplierStreet";
    public static final String PROPERTY_DATA_SUPPLIER_ZIP_CODE = "dataSupplierZipCode";
    public static final String PROPERTY_DATA_SUPPLIER_CITY = "dataSupplierCity";
    public static final String PROPERTY_YEAR = "year";
    public static final String PROPERTY_KZ38 = "kz38";
    public static final String PROPERTY_SELECTED_USTVA_FILE = "selectedUstVAFile";

    public GUIMain getParent() {
        return parent;
    }

    public void setParent(GUIMain parent) {
        this.parent = parent;
    }

    public DirectInputUStXX getUstType() {
        return ustType;
    }

    public void setUstType(DirectInputUStXX ustType) {
        // Java evaluates arguments left to right, so the old value is read before the assignment,
        // and the assignment expression supplies the new value. Each property setter except
        // setParent uses this pattern; "ustType" is the only property name here without a
        // constant.
        this.pcs.firePropertyChange("ustType", this.ustType, this.ustType = ustType);
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.pcs.firePropertyChange(PROPERTY_TAX_NUMBER, this.taxNumber, this.taxNumber = taxNumber);
    }

    public String getTaxOffice() {
        return taxOffice;
    }

    public void setTaxOffice(String taxOffice) {
        this.pcs.firePropertyChange(PROPERTY_TAX_OFFICE, this.taxOffice, this.taxOffice = taxOffice);
    }

    public String getDataSupplier() {
        return dataSupplier;
    }

    public void setDataSupplier(String dataSupplier) {
        this.pcs.firePropertyChange(PROPERTY_DATA_SUPPLIER, this.dataSupplier, this.dataSupplier = dataSupplier);
    }

    public String getDataSupplierName() {
        return dataSupplierName;
    }

    public void setDataSupplierName(String dataSupplierName) {
        this.pcs.firePropertyChange(PROPERTY_DATA_SUPPLIER_NAME, this.dataSupplierName, this.dataSupplierName = dataSupplierName);
    }

    public String getDataSupplierStreet() {
        return dataSupplierStreet;
    }

    public void setDataSupplierStreet(String dataSupplierStreet) {
        this.pcs.firePropertyChange(PROPERTY_DATA_SUPPLIER_STREET, this.dataSupplierStreet, this.dataSupplierStreet = dataSupplierStreet);
    }

    public String getDataSupplierZipCode() {
        return dataSupplierZipCode;
    }

    public void setDataSupplierZipCode(String dataSupplierZipCode) {
        this.pcs.firePropertyChange(PROPERTY_DATA_SUPPLIER_ZIP_CODE, this.dataSupplierZipCode, this.dataSupplierZipCode = dataSupplierZipCode);
    }

    public String getDataSupplierCity() {
        return dataSupplierCity;
    }

    public void setDataSupplierCity(String dataSupplierCity) {
        this.pcs.firePropertyChange(PROPERTY_DATA_SUPPLIER_CITY, this.dataSupplierCity, this.dataSupplierCity = dataSupplierCity);
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.pcs.firePropertyChange(PROPERTY_YEAR, this.year, this.year = year);
    }

    public long getKz38() {
        return kz38;
    }

    public void setKz38(long kz38) {
        this.pcs.firePropertyChange(PROPERTY_KZ38, this.kz38, this.kz38 = kz38);
    }

    public EventList<File> getUstvaFiles() {
        return ustvaFiles;
    }

    public File getSelectedUstVAFile() {
        return selectedUstVAFile;
    }

    /**
     * Setzt die Auswahl auf eine bestimmte UStVA-Datei.
     * Listener können daraufhin die Felder für Steuernummer etc. füllen.
     */
    public void setSelectedUstVAFile(File selectedUstVAFile) {
        // Setting null is how the selection is cleared; the controller then resets the seven
        // derived fields to empty strings.
        this.pcs.firePropertyChange(PROPERTY_SELECTED_USTVA_FILE, this.selectedUstVAFile, this.selectedUstVAFile = selectedUstVAFile);
    }

    /**
     * Returns the localized title for USTDV or USTSV; any other kind gets a fixed German text with
     * the kind's name appended.
     */
    public String getTitle() {
        if (DirectInputUStXX.USTDV == ustType) {
            return Message.localize("ustdv.title");
        } else if (DirectInputUStXX.USTSV == ustType) {
            return Message.localize("ustsv.title");
        } else {
            return "Unbekannte Anmeldung " + ustType.toString();
        }
    }
}

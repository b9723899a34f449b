package com.talronor.elster.kernel.services;

/**
 * Reusable data
 *
 */
public class ReuseableUStVAData {

    /**
     * Every field starts as "", so a fresh instance returns empty strings rather than null.
     * Setters store whatever they get, including null, without checks.
     */
    private String taxNumber          = "";
    private String taxOffice          = "";
    private String dataSupplier       = "";
    private String dataSupplierName   = "";
    private String dataSupplierStreet = "";
    private String dataSupplierZipCode = "";
    private String dataSupplierCity   = "";

    /**
     * @return the taxNumber
     */
    public String getTaxNumber() {
        return taxNumber;
    }

    /**
     * @param taxNumber the taxNumber to set
     */
    public void setTaxNumber(String taxNumber) {
        // ElsterXmlService.ustxxDataFrom fills all seven fields from an archived UStVA document.
        // The object is mutable and not synchronised.
        this.taxNumber = taxNumber;
    }

    /**
     * @return the taxOffice
     */
    public String getTaxOffice() {
        return taxOffice;
    }

    /**
     * @param taxOffice the taxOffice to set
     */
    public void setTaxOffice(String taxOffice) {
        this.taxOffice = taxOffice;
    }

    /**
     * @return the dataSupplier
     */
    public String getDataSupplier() {
        return dataSupplier;
    }

    /**
     * @param dataSupplier the dataSupplier to set
     */
    public void setDataSupplier(String dataSupplier) {
        this.dataSupplier = dataSupplier;
    }

    /**
     * @return the dataSupplierName
     */
    public String getDataSupplierName() {
        return dataSupplierName;
    }

    /**
     * @param dataSupplierName the dataSupplierName to set
     */
    public void setDataSupplierName(String dataSupplierName) {
        this.dataSupplierName = dataSupplierName;
    }

    /**
     * @return the dataSupplierStreet
     */
    public String getDataSupplierStreet() {
        return dataSupplierStreet;
    }

    /**
     * @param dataSupplierStreet the dataSupplierStreet to set
     */
    public void setDataSupplierStreet(String dataSupplierStreet) {
        this.dataSupplierStreet = dataSupplierStreet;
    }

    /**
     * @return the dataSupplierZipCode
     */
    public String getDataSupplierZipCode() {
        return dataSupplierZipCode;
    }

    /**
     * @param dataSupplierZipCode the dataSupplierZipCode to set
     */
    public void setDataSupplierZipCode(String dataSupplierZipCode) {
        this.dataSupplierZipCode = dataSupplierZipCode;
    }

    /**
     * @return the dataSupplierCity
     */
    public String getDataSupplierCity() {
        return dataSupplierCity;
    }

    /**
     * @param dataSupplierCity the dataSupplierCity to set
     */
    public void setDataSupplierCity(String dataSupplierCity) {
        this.dataSupplierCity = dataSupplierCity;
    }

}

/*
 * Mutable holder of Elster header values; every field starts as an empty string. getDefaultZM
 * presets procedure, data type, operation, an empty test marker and ticket "0001"; callers then
 * fill in product, producer, recipient and data supplier.
 */
package com.talronor.elster.kernel.parameters;

public class ElsterParameter {
    public String productName = "";
    public String productVersion = "";
    public String producerId = "";
    public String verfahren = "";
    public String datenArt = "";
    public String vorgang = "";
    public String testmerker = "";
    public String datenLieferant = "";
    public String ticket = "";
	public String empfaengerId = "";
	public String empfaengerZiel = "";

    public static ElsterParameter getDefaultZM() {
        ElsterParameter param = new ElsterParameter();
        param.verfahren = "ElsterExtern";
        param.datenArt = "ZMDO";
        param.vorgang = "send-Auth";
        param.testmerker = "";
        param.ticket = "0001";
        return param;
    }    
}

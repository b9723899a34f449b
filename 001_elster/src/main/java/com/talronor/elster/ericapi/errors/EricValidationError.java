/*
 * Immutable record of one validation error: the constructor takes nine strings in a fixed order,
 * and each is kept in a final field with a plain getter. dump renders every field as one text
 * line. EricValidationException reads getText and getFK from these objects to build its message.
 */
package com.talronor.elster.ericapi.errors;

/**
 * Repräsentiert einen Validierungsfehler.
 */
public class EricValidationError {

  private final String id;
  private final String fk;
  private final String usb;
  private final String mzi;
  private final String vd;
  private final String pk;
  private final String rid;
  private final String eid;
  private final String text;

  /**
   * All arguments are positional Strings, so swapping two, for example rid and eid, still
   * compiles; none is checked for null.
   */
  public EricValidationError(String id, String fk, String usb, String mzi, String vd, String pk, String rid, String eid, String text) {
    this.id = id;
    this.fk = fk;
    this.usb = usb;
    this.mzi = mzi;
    this.vd = vd;
    this.pk = pk;
    this.rid = rid;
    this.eid = eid;
    this.text = text;
  }

  public String getId() {
    return id;
  }

  /**
   * Kennung des fehlerhaften Feldes.
   */
  public String getFK() {
    // EricValidationException.getMessage calls trim on this value without a null check, so fk must
    // be non-null (an empty string at least) for errors placed in that exception.
    return fk;
  }

  public String getUSB() {
    return usb;
  }

  public String getMZI() {
    return mzi;
  }

  public String getVD() {
    return vd;
  }

  public String getPK() {
    return pk;
  }

  public String getRId() {
    return rid;
  }

  /**
   * Element ID.
   */
  public String getEId() {
    return eid;
  }

  /**
   * Fehlertext.
   */
  public String getText() {
    return text;
  }

  /**
   * Dump als String.
   */
  public String dump() {
    // Null fields come out as the text null, because StringBuilder.append writes null that way;
    // for example id 7 with a null fk gives "<EricValidationError id=7 fk=null usb=... >".
    StringBuilder s = new StringBuilder();
    s.append("<EricValidationError");
    s.append(" id=").append(this.id);
    s.append(" fk=").append(this.fk);
    s.append(" usb=").append(this.usb);
    s.append(" mzi=").append(this.mzi);
    s.append(" vd=").append(this.vd);
    s.append(" pk=").append(this.pk);
    s.append(" rid=").append(this.rid);
    s.append(" eid=").append(this.eid);
    s.append(" text=").append(this.text);
    s.append(">");
    return s.toString();
  }

}

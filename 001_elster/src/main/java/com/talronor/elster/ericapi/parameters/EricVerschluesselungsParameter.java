/*
 * JNA mirror of the native struct passed to EricBearbeiteVorgang. Only version, zertifikatHandle,
 * pin and abrufCode are written to native memory, in getFieldOrder order. pinRequired and
 * keyStorePath are Java-side state only. The ByReference and ByValue subclasses choose how JNA
 * passes the struct.
 */
package com.talronor.elster.ericapi.parameters;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * EricVerschluesselungsParameterT
 *
 * <pre>
 * version, zertifikatHandle, pin, abrufCode
 * </pre>
 */
public class EricVerschluesselungsParameter extends Structure {

  /**
   * Stays 2 unless setVersion is called; neither constructor changes it.
   */
  public int version = 2;
  public NativeLong zertifikatHandle; //Zertifikat-Handle, das ueber EricGetHandleToCertificate ermittelt wird.
  public String pin;  //Pin bzw. Passwort
  public String abrufCode;  //AbrufCode
  /**
   * Private and absent from getFieldOrder, so JNA never copies it to native memory.
   */
  private int pinRequired;  //PIN-Status des Zertifikats
  private String keyStorePath;

  public EricVerschluesselungsParameter() {
    super();
  }

  public EricVerschluesselungsParameter(String keyStorePath, String pin) {
    super();
    this.keyStorePath = keyStorePath;
    this.pin = pin;
  }

  public static class ByReference
    extends EricVerschluesselungsParameter implements Structure.ByReference {
  }

  public static class ByValue
    extends EricVerschluesselungsParameter implements Structure.ByValue {
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(short version) {
    this.version = version;
  }

  public String getKeyStorePath() {
    return keyStorePath;
  }

  /**
   * zertifikatHandle starts null in both constructors, so setToken must be called before this
   * method.
   */
  public long getToken() {
    return zertifikatHandle.longValue();
  }

  public void setToken(long token) {
    // NativeLong is sized by JNA like the platform's C long, which matches the handle field of the
    // native struct.
    this.zertifikatHandle = new NativeLong(token);
  }

  public int getPinState() {
    return pinRequired;
  }

  public void setPinState(int pinState) {
    this.pinRequired = pinState;
  }

  public String getPin() {
    return pin;
  }

  public String getAbrufCode() {
    return abrufCode;
  }

  /**
   * The list must follow the native struct's field sequence, because JNA lays the fields out in
   * this order.
   */
  protected List getFieldOrder() {
    return Arrays.asList("version", "zertifikatHandle", "pin", "abrufCode");
  }

}

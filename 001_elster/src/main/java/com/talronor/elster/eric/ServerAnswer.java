/*
 * Mutable holder for four strings read from a server answer: the transferticket, the return code
 * and error message of the Transferheader, and one combined string that carries all return codes
 * and error messages of the Nutzdatenheader. Every field stays null until its setter runs. The
 * setters store values unchanged and do no checking, so a getter called before its setter returns
 * null.
 */
package com.talronor.elster.eric;

public class ServerAnswer {
  /**
   * Transferticket
   */
  private String transferticket;

  /**
   * Returncode im Transferheader
   */
  private String returncodeTransferheader;

  /**
   * Errormessage im Transferheader
   */
  private String errormessageTransferheader;

  /**
   * Mehrere Returncodes und Errormessages im Nutzdatenheader
   */
  private String returncodesAndErrormessagesNutzdatenheader;

  /**
   * Mehrere Returncodes und Errormessages im Nutzdatenheader
   */
  public String getReturncodesAndErrormessagesNutzdatenheader() {
    return returncodesAndErrormessagesNutzdatenheader;
  }

  /**
   * Takes the whole combined text as a single string; any splitting into single codes and messages
   * is left to whoever reads it.
   */
  public void setReturncodesAndErrormessagesNutzdatenheader(
      String returncodesAndErrormessagesNutzdatenheader) {
    this.returncodesAndErrormessagesNutzdatenheader = returncodesAndErrormessagesNutzdatenheader;
  }

  /**
   * Aktueller Transferticket
   */
  public String getTransferticket() {
    return transferticket;
  }

  public void setTransferticket(String transferticket) {
    this.transferticket = transferticket;
  }

  /**
   * Returncode im Transferheader
   */
  public String getReturncodeTransferheader() {
    return returncodeTransferheader;
  }

  public void setReturncodeTransferheader(String returncodeTransferheader) {
    this.returncodeTransferheader = returncodeTransferheader;
  }

  /**
   * Errormessage im Transferheader
   */
  public String getErrormessageTransferheader() {
    return errormessageTransferheader;
  }

  public void setErrormessageTransferheader(String errormessageTransferheader) {
    this.errormessageTransferheader = errormessageTransferheader;
  }
}

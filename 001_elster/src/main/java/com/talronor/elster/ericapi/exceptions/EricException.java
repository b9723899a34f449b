/*
 * Checked exception with a message and an optional cause, so an underlying failure is passed on
 * rather than lost.
 */
package com.talronor.elster.ericapi.exceptions;

public class EricException extends Exception {

  public EricException(String message) {
    super(message);
  }

  public EricException(String message, Throwable cause) {
    super(message, cause);
  }

}

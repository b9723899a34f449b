/*
 * Checked exception wrapping a list of EricValidationError objects. It has no fixed message;
 * getMessage builds localized text on every call from each error's text and field identifier.
 */
package com.talronor.elster.ericapi.exceptions;

import com.talronor.elster.eric.resources.Message;
import com.talronor.elster.ericapi.errors.EricValidationError;

import java.util.List;

/**
 * Der Fehler beim Validieren.
 */
public class EricValidationException extends Exception {

  private final List<EricValidationError> errors;

  public EricValidationException(List<EricValidationError> errors) {
    super();
    this.errors = errors;
  }

  public List<EricValidationError> getValidationErrors() {
    return errors;
  }

  @Override
  public String getMessage() {
    StringBuilder txt = new StringBuilder();
    // The heading is added only when there are errors, so an empty list yields an empty message.
    if (!errors.isEmpty()) {
      txt.append(Message.localize("text.validation.error"));
    }

    String token = "\n  ";
    for (EricValidationError item : errors) {
      txt.append(token).append("- ");
      txt.append(item.getText());
      // A field line is added only when fk has non-blank content. For example, two errors with fk
      // "F1" and "  " give the heading, "- text1", an indented localized field line for F1, then
      // "- text2".
      if (!item.getFK().trim().isEmpty()) {
        txt.append(token).append("  ");
        txt.append(Message.localize("text.field.name", item.getFK()));
      }
    }
    return txt.toString();
  }

}

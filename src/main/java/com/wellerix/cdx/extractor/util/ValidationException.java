/*
 * A ConstraintViolationException whose message joins the messages of all its violations.
 */
package com.wellerix.cdx.extractor.util;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

public class ValidationException extends ConstraintViolationException {

  private static String generateMessage(
      Set<? extends ConstraintViolation<?>> violations) {
    StringBuilder message = new StringBuilder();
    for (ConstraintViolation violation : violations) {
      // Each message is followed by a space, e.g. "a b "; an empty set yields an empty message.
      message.append(violation.getMessage()).append(" ");
    }
    return message.toString();
  }

  public ValidationException(
      Set<? extends ConstraintViolation<?>> violations) {
    // generateMessage is static because it has to run before the superclass constructor.
    super(generateMessage(violations), violations);
  }

}

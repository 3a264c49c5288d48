// Stands in for the maker's REST error body: a JSON object carrying the message of a failure.
package com.wellerix.api;

public class ApiErrorMessage {

  private final String message;

  public ApiErrorMessage(Throwable t) {
    this.message = t.getMessage() != null ? t.getMessage() : t.toString();
  }

  public String getMessage() {
    return message;
  }
}

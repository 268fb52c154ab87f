package com.cynolin.mobiliteam.core.exception;

/**
 * This is a generic application exception.
 */
public class MTException extends java.lang.Exception {

  private static final long serialVersionUID = 1L;
  /**
   * Holds the message.
   */
  private String message;

  /**
   * Constructs the exception with the given message and cause.
   *
   * @param message The message.
   * @param e The cause.
   */
  public MTException(String message, Throwable e) {
    // Passing only e to super would make the inherited message e.toString(); getMessage below
    // returns this message instead.
    super(e);
    this.message = message;
  }

  /**
   * The cause stays unset here.
   */
  public MTException(String message) {
    this.message = message;
  }

  /**
   * Returns the message given at construction.
   */
  @Override
  public String getMessage() {
    return message;
  }
}

/*
 * Checked MTException that carries only a message and accepts no cause.
 */
package com.cynolin.mobiliteam.core.exception;

public class EmptyListException extends MTException {

  private static final long serialVersionUID = 1L;

  public EmptyListException(String message) {
    super(message);
  }

}

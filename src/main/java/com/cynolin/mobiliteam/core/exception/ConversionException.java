/*
 * Checked MTException that wraps a cause; doConversion throws it for JSON errors.
 */
package com.cynolin.mobiliteam.core.exception;

public class ConversionException extends MTException {

  private static final long serialVersionUID = 1L;


  public ConversionException(String message, Throwable e) {
    super(message, e);
  }

}

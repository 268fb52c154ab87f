/*
 * DataConversionException subtype for date conversion failures, so handlers for
 * DataConversionException or MTException also catch it.
 */
package com.cynolin.mobiliteam.core.exception;

public class DateConversionException extends DataConversionException {

  private static final long serialVersionUID = 1L;

  public DateConversionException(String errorMessage) {
    super(errorMessage);
  }

  public DateConversionException(String message, Throwable e) {
    super(message, e);
  }

}

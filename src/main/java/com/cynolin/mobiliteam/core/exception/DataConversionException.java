/*
 * Checked MTException for data conversion failures, built from a message alone or with a cause.
 */
package com.cynolin.mobiliteam.core.exception;

public class DataConversionException extends MTException {

	private static final long serialVersionUID = 1L;

	public DataConversionException(String message, Throwable e)
	{
		super(message, e);
	}

  public DataConversionException(String message) {
    super(message);

  }

}

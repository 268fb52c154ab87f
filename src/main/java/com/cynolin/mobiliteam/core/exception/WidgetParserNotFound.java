/*
 * Checked MTException that doConversion rethrows unchanged rather than wrapping it as a
 * ConversionException.
 */
package com.cynolin.mobiliteam.core.exception;

public class WidgetParserNotFound extends MTException {

	private static final long serialVersionUID = 1L;

	public WidgetParserNotFound(String message, Throwable e)
	{
		super(message, e);
	}

  public WidgetParserNotFound(String message) {
    super(message);

  }

}

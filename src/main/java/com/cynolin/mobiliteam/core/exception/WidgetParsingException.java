/*
 * Checked MTException whose only constructor requires a cause; doConversion rethrows it unwrapped.
 */
package com.cynolin.mobiliteam.core.exception;

public class WidgetParsingException extends MTException {

	private static final long serialVersionUID = 1L;

	public WidgetParsingException(String message, Throwable e)
	{
		super(message, e);
	}

}

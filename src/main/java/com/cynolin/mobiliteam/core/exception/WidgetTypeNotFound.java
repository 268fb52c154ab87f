/*
 * Checked MTException that doConversion throws when a field JSON object has no Type key.
 */
package com.cynolin.mobiliteam.core.exception;

public class WidgetTypeNotFound extends MTException {

	private static final long serialVersionUID = 1L;

	public WidgetTypeNotFound(String message, Throwable e)
	{
		super(message, e);
	}

  public WidgetTypeNotFound(String message) {
    super(message);

  }

}

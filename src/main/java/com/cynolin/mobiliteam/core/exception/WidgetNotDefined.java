/*
 * Checked MTException for an undefined widget, built from a message with or without a cause.
 */
package com.cynolin.mobiliteam.core.exception;

public class WidgetNotDefined extends MTException {

	private static final long serialVersionUID = 1L;

	public WidgetNotDefined(String message, Throwable e)
	{
		super(message, e);
	}

  public WidgetNotDefined(String message) {
    super(message);

  }

}

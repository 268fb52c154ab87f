/*
 * Checked MTException that carries only a message and no cause.
 */
package com.cynolin.mobiliteam.core.exception;

public class DataNotFoundException extends MTException {

    private static final long serialVersionUID = 1L;

    public DataNotFoundException(String message)
    {
        super(message);
    }
}

package com.calravio.app;

/**
 * An error of the CalraVio engine
 */
public class KKException extends Exception
{
    /**
     * Fixed so the serialized form stays readable while the class shape is kept.
     */
    private static final long serialVersionUID = 1L;

    public KKException(String message)
    {
        super(message);
    }
}

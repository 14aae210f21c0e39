package com.calravio.app;

/**
 * A configuration value of the store
 */
public class KKConfiguration
{
    /**
     * Held as text whatever the setting's type, so readers parse numeric values.
     */
    private String value;

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}

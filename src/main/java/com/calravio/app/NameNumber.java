package com.calravio.app;

import com.calravio.appif.NameNumberIf;

/**
 * A name with a number, such as a facet value and its count of products
 */
public class NameNumber implements NameNumberIf
{
    private String name;

    private int number;

    /**
     * Both values are fixed here; there are no setters, so an instance never changes.
     */
    public NameNumber(String name, int number)
    {
        this.name = name;
        this.number = number;
    }

    public String getName()
    {
        return name;
    }

    public int getNumber()
    {
        return number;
    }
}

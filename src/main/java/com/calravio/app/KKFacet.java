package com.calravio.app;

/**
 * A custom facet: the tag group's number and name, and the counts of its values
 */
public class KKFacet
{
    /**
     * The N of the tag group's Solr facet facet_N.
     */
    private int number;

    private String name;

    /**
     * The array is stored as given, not copied, so later changes by the caller show through.
     */
    private NameNumber[] values;

    public int getNumber()
    {
        return number;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public NameNumber[] getValues()
    {
        return values;
    }

    public void setValues(NameNumber[] values)
    {
        this.values = values;
    }
}

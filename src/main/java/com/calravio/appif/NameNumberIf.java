package com.calravio.appif;

/**
 * A name with a number, such as a facet value and its count of products
 */
public interface NameNumberIf
{
    public String getName();

    /**
     * The count of products, such as those holding one custom facet value.
     */
    public int getNumber();
}

package com.calravio.appif;

/**
 * A group of tags, searched and returned as the Solr facet facet_N, N being its facet number
 */
public interface TagGroupIf
{
    public String getName();

    /**
     * Group 1 is read from facet_1, where the test indexes each product's colour.
     */
    public int getFacetNumber();

    public String getFacetConstraint();

    public String[] getFacetConstraints();
}

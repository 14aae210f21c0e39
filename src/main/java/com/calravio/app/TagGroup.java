/*
 * A mutable bean implementing TagGroupIf with a name, an int facet number and constraints held
 * both as one string and as a string array.
 */
package com.calravio.app;

import com.calravio.appif.TagGroupIf;

/**
 * A group of tags, searched and returned as the Solr facet facet_N, N being its facet number
 */
public class TagGroup implements TagGroupIf
{
    private String name;

    /**
     * Int facet number, 0 until set and not checked here.
     */
    private int facetNumber;

    /**
     * The single constraint and the constraint array are separate fields; setting one neither
     * fills nor clears the other.
     */
    private String facetConstraint;

    /**
     * Stored by reference, so the getter returns the caller's array itself.
     */
    private String[] facetConstraints;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getFacetNumber()
    {
        return facetNumber;
    }

    public void setFacetNumber(int facetNumber)
    {
        this.facetNumber = facetNumber;
    }

    public String getFacetConstraint()
    {
        return facetConstraint;
    }

    public void setFacetConstraint(String facetConstraint)
    {
        this.facetConstraint = facetConstraint;
    }

    public String[] getFacetConstraints()
    {
        return facetConstraints;
    }

    public void setFacetConstraints(String[] facetConstraints)
    {
        this.facetConstraints = facetConstraints;
    }
}

/*
 * A mutable bean implementing PriceFacetOptionsIf that holds a scale, start and end prices, the
 * width of each facet and a flag for empty facets, with no checks between them.
 */
package com.calravio.app;

import com.calravio.appif.PriceFacetOptionsIf;
import java.math.BigDecimal;

/**
 * Options for the price facets returned by a product search
 */
public class PriceFacetOptions implements PriceFacetOptionsIf
{
    /**
     * Int scale, 0 until set; it is stored as given and never applied to the BigDecimal fields
     * inside this class.
     */
    private int scale;

    private BigDecimal startPrice;

    private BigDecimal endPrice;

    /**
     * Facet width as a BigDecimal, null until set and stored without checks, as are startPrice and
     * endPrice.
     */
    private BigDecimal facetSize;

    /**
     * False by default, so empty facets are off unless a caller turns them on.
     */
    private boolean createEmptyFacets;

    public int getScale()
    {
        return scale;
    }

    public void setScale(int scale)
    {
        this.scale = scale;
    }

    public BigDecimal getStartPrice()
    {
        return startPrice;
    }

    public void setStartPrice(BigDecimal startPrice)
    {
        this.startPrice = startPrice;
    }

    public BigDecimal getEndPrice()
    {
        return endPrice;
    }

    public void setEndPrice(BigDecimal endPrice)
    {
        this.endPrice = endPrice;
    }

    public BigDecimal getFacetSize()
    {
        return facetSize;
    }

    public void setFacetSize(BigDecimal facetSize)
    {
        this.facetSize = facetSize;
    }

    public boolean isCreateEmptyFacets()
    {
        return createEmptyFacets;
    }

    public void setCreateEmptyFacets(boolean createEmptyFacets)
    {
        this.createEmptyFacets = createEmptyFacets;
    }
}

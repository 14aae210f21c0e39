package com.calravio.appif;

import java.math.BigDecimal;

/**
 * Options for the price facets returned by a product search
 */
public interface PriceFacetOptionsIf
{
    /**
     * Decimal places of the facet limits: with scale 2, a limit of 50 reads 50.00.
     */
    public int getScale();

    public BigDecimal getStartPrice();

    public void setStartPrice(BigDecimal startPrice);

    public BigDecimal getEndPrice();

    public void setEndPrice(BigDecimal endPrice);

    public BigDecimal getFacetSize();

    public void setFacetSize(BigDecimal facetSize);

    /**
     * When false, an empty range is joined to the range before it.
     */
    public boolean isCreateEmptyFacets();
}

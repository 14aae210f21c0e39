/*
 * A mutable result bean that gathers a search's total count, the ids of returned products,
 * snippets keyed by product id, manufacturer, category, custom and price facets, and a minimum and
 * maximum price. It does no work of its own: each field is set by a caller and read back
 * unchanged, so every object field is null until set.
 */
package com.calravio.app;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The products found by Solr, with their facets, price range and snippets
 */
public class SolrProducts
{
    /**
     * Total kept as its own int; it is not derived from productIds, so it can differ from
     * productIds.size().
     */
    private int totalNumProducts;

    private List<Integer> productIds;

    /**
     * Maps a product id to its snippet strings; stored by reference, so a caller's later changes
     * to the map show through the getter.
     */
    private Map<Integer, String[]> snippetMap;

    private Manufacturer[] manufacturerFacets;

    /**
     * Facets reuse the Category, Manufacturer, KKFacet and KKPriceFacet beans of this package,
     * each array stored as passed.
     */
    private Category[] categoryFacets;

    private KKFacet[] customFacets;

    private KKPriceFacet[] priceFacets;

    /**
     * Min and max prices are BigDecimal, null until set and independent of priceFacets.
     */
    private BigDecimal minPrice;

    private BigDecimal maxPrice;

    public int getTotalNumProducts()
    {
        return totalNumProducts;
    }

    public void setTotalNumProducts(int totalNumProducts)
    {
        this.totalNumProducts = totalNumProducts;
    }

    public List<Integer> getProductIds()
    {
        return productIds;
    }

    public void setProductIds(List<Integer> productIds)
    {
        this.productIds = productIds;
    }

    public Map<Integer, String[]> getSnippetMap()
    {
        return snippetMap;
    }

    public void setSnippetMap(Map<Integer, String[]> snippetMap)
    {
        this.snippetMap = snippetMap;
    }

    public Manufacturer[] getManufacturerFacets()
    {
        return manufacturerFacets;
    }

    public void setManufacturerFacets(Manufacturer[] manufacturerFacets)
    {
        this.manufacturerFacets = manufacturerFacets;
    }

    public Category[] getCategoryFacets()
    {
        return categoryFacets;
    }

    public void setCategoryFacets(Category[] categoryFacets)
    {
        this.categoryFacets = categoryFacets;
    }

    public KKFacet[] getCustomFacets()
    {
        return customFacets;
    }

    public void setCustomFacets(KKFacet[] customFacets)
    {
        this.customFacets = customFacets;
    }

    public KKPriceFacet[] getPriceFacets()
    {
        return priceFacets;
    }

    public void setPriceFacets(KKPriceFacet[] priceFacets)
    {
        this.priceFacets = priceFacets;
    }

    public BigDecimal getMinPrice()
    {
        return minPrice;
    }

    public void setMinPrice(BigDecimal minPrice)
    {
        this.minPrice = minPrice;
    }

    public BigDecimal getMaxPrice()
    {
        return maxPrice;
    }

    public void setMaxPrice(BigDecimal maxPrice)
    {
        this.maxPrice = maxPrice;
    }
}

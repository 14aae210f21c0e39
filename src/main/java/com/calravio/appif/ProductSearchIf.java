package com.calravio.appif;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * What a product search looks for, and which facets it returns
 */
public interface ProductSearchIf
{
    public String getSearchText();

    /**
     * @return 0 the text as it is, 1 ends with, 2 starts with, 3 contains
     */
    public int getSearchTextRule();

    /**
     * @return -99 to search the description as well as the name
     */
    public int getWhereToSearch();

    /**
     * The test passes 901 and 904, which with subcategories cover all its store1 products.
     */
    public int[] getCategoryIds();

    /**
     * @return the category id, -100 for all categories
     */
    public int getCategoryId();

    /**
     * When true, categories at every depth below also match. Category 901 alone holds no product
     * in the test.
     */
    public boolean isSearchInSubCats();

    public Calendar getDateAddedFrom();

    public Calendar getDateAddedTo();

    public Calendar getDateAvailableFrom();

    public Calendar getDateAvailableTo();

    public Calendar getExpiryDateFrom();

    public Calendar getExpiryDateTo();

    public Calendar getStartDateFrom();

    public Calendar getStartDateTo();

    public Calendar getEndDateFrom();

    public Calendar getEndDateTo();

    /**
     * These bounds filter products; the price facets take their own bounds from
     * PriceFacetOptionsIf.
     */
    public BigDecimal getPriceFrom();

    public BigDecimal getPriceTo();

    public int[] getManufacturerIds();

    /**
     * @return the manufacturer id, -100 for all manufacturers
     */
    public int getManufacturerId();

    public BigDecimal getRatingEqual();

    public BigDecimal getRatingGreaterThan();

    public BigDecimal getRatingLessThan();

    public Integer getQuantityEqual();

    public Integer getQuantityGreaterThan();

    public Integer getQuantityLessThan();

    public Integer getOrderedEqual();

    public Integer getOrderedGreaterThan();

    public Integer getOrderedLessThan();

    public boolean isReturnCustomFacets();

    /**
     * A group with a constraint keeps only products whose facet_N holds it. Colour Red leaves 9001
     * and 9003.
     */
    public TagGroupIf[] getTagGroups();

    /**
     * When true, other stores' products come back even in multi-store mode.
     */
    public boolean isSearchAllStores();

    public String[] getStoresToSearch();

    public SnippetOptionsIf getSnippetOptions();

    public boolean isReturnManufacturerFacets();

    public boolean isReturnCategoryFacets();

    public PriceFacetOptionsIf getPriceFacetOptions();
}

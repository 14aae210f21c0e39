/*
 * A mutable bean implementing ProductSearchIf that gathers a search's criteria and the facets it
 * should return; every setter stores its argument as is and every getter returns it unchanged.
 * Criteria come in groups: text with its rule and location, categories and manufacturers as both a
 * single id and an id array, from/to Calendar ranges for five kinds of date, a price range, and
 * equal/greater/less triples for rating, quantity and ordered counts. Facet and store choices sit
 * beside them, with snippet and price-facet options held as interface references.
 */
package com.calravio.app;

import com.calravio.appif.PriceFacetOptionsIf;
import com.calravio.appif.ProductSearchIf;
import com.calravio.appif.SnippetOptionsIf;
import com.calravio.appif.TagGroupIf;
import java.math.BigDecimal;
import java.util.Calendar;

/**
 * What a product search looks for, and which facets it returns
 */
public class ProductSearch implements ProductSearchIf
{
    /**
     * Text to match, null until set; its rule and the place to search are separate ints that
     * default to 0.
     */
    private String searchText;

    /**
     * Rule applied to searchText, an int that starts at 0; its values are not interpreted inside
     * this class.
     */
    private int searchTextRule;

    private int whereToSearch;

    /**
     * Category id array kept beside the single categoryId; null until set, and both can hold
     * values at once since neither setter clears the other.
     */
    private int[] categoryIds;

    /**
     * Starts at -100 instead of Java's 0 default, so a search that never sets a category holds a
     * value distinct from id 0; manufacturerId starts the same way.
     */
    private int categoryId = -100;

    /**
     * False by default; it is kept apart from the category fields and does nothing inside this
     * class.
     */
    private boolean searchInSubCats;

    /**
     * Each date bound is a Calendar reference, null until set; the from/to pairs are stored
     * separately, so a search can carry just one end of a range.
     */
    private Calendar dateAddedFrom;

    private Calendar dateAddedTo;

    private Calendar dateAvailableFrom;

    private Calendar dateAvailableTo;

    private Calendar expiryDateFrom;

    private Calendar expiryDateTo;

    private Calendar startDateFrom;

    private Calendar startDateTo;

    private Calendar endDateFrom;

    private Calendar endDateTo;

    /**
     * Price bounds as BigDecimal, null until set, and independent of priceFacetOptions, whose
     * start and end prices are separate fields.
     */
    private BigDecimal priceFrom;

    private BigDecimal priceTo;

    /**
     * Manufacturer id array, stored by reference like categoryIds, so later changes to the
     * caller's array show through the getter.
     */
    private int[] manufacturerIds;

    private int manufacturerId = -100;

    /**
     * Rating comparisons use BigDecimal, each null until set; the three are independent, so equal,
     * greater-than and less-than can all be present together.
     */
    private BigDecimal ratingEqual;

    private BigDecimal ratingGreaterThan;

    private BigDecimal ratingLessThan;

    /**
     * Integer, not int, so null can stand for an unset comparison while 0 stays a real quantity;
     * the ordered triple below uses the same types.
     */
    private Integer quantityEqual;

    private Integer quantityGreaterThan;

    private Integer quantityLessThan;

    private Integer orderedEqual;

    private Integer orderedGreaterThan;

    private Integer orderedLessThan;

    /**
     * False by default; held separately from tagGroups, which a caller fills through its own
     * setter.
     */
    private boolean returnCustomFacets;

    /**
     * Array of TagGroupIf references, null until set; the array is stored as passed, not copied.
     */
    private TagGroupIf[] tagGroups;

    /**
     * False by default; storesToSearch is a separate field, so setting one does not clear the
     * other.
     */
    private boolean searchAllStores;

    /**
     * Store id strings, null until set and stored by reference.
     */
    private String[] storesToSearch;

    /**
     * Interface reference, so any SnippetOptionsIf implementation, such as SnippetOptions, can be
     * stored; null until set.
     */
    private SnippetOptionsIf snippetOptions;

    /**
     * Manufacturer and category facet flags start false and are set independently of each other
     * and of the manufacturer and category criteria.
     */
    private boolean returnManufacturerFacets;

    private boolean returnCategoryFacets;

    /**
     * PriceFacetOptionsIf reference, null until set, so a search holds no price-facet settings
     * unless a caller supplies them.
     */
    private PriceFacetOptionsIf priceFacetOptions;

    public String getSearchText()
    {
        return searchText;
    }

    public void setSearchText(String searchText)
    {
        this.searchText = searchText;
    }

    public int getSearchTextRule()
    {
        return searchTextRule;
    }

    public void setSearchTextRule(int searchTextRule)
    {
        this.searchTextRule = searchTextRule;
    }

    public int getWhereToSearch()
    {
        return whereToSearch;
    }

    public void setWhereToSearch(int whereToSearch)
    {
        this.whereToSearch = whereToSearch;
    }

    public int[] getCategoryIds()
    {
        return categoryIds;
    }

    /**
     * Stores the caller's array itself, not a copy, so getCategoryIds returns that same array
     * object.
     */
    public void setCategoryIds(int[] categoryIds)
    {
        this.categoryIds = categoryIds;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    /**
     * Any int is accepted, including -100, which then reads the same as a search that never set a
     * category.
     */
    public void setCategoryId(int categoryId)
    {
        this.categoryId = categoryId;
    }

    public boolean isSearchInSubCats()
    {
        return searchInSubCats;
    }

    public void setSearchInSubCats(boolean searchInSubCats)
    {
        this.searchInSubCats = searchInSubCats;
    }

    public Calendar getDateAddedFrom()
    {
        return dateAddedFrom;
    }

    public void setDateAddedFrom(Calendar dateAddedFrom)
    {
        this.dateAddedFrom = dateAddedFrom;
    }

    public Calendar getDateAddedTo()
    {
        return dateAddedTo;
    }

    public void setDateAddedTo(Calendar dateAddedTo)
    {
        this.dateAddedTo = dateAddedTo;
    }

    public Calendar getDateAvailableFrom()
    {
        return dateAvailableFrom;
    }

    public void setDateAvailableFrom(Calendar dateAvailableFrom)
    {
        this.dateAvailableFrom = dateAvailableFrom;
    }

    public Calendar getDateAvailableTo()
    {
        return dateAvailableTo;
    }

    public void setDateAvailableTo(Calendar dateAvailableTo)
    {
        this.dateAvailableTo = dateAvailableTo;
    }

    public Calendar getExpiryDateFrom()
    {
        return expiryDateFrom;
    }

    public void setExpiryDateFrom(Calendar expiryDateFrom)
    {
        this.expiryDateFrom = expiryDateFrom;
    }

    public Calendar getExpiryDateTo()
    {
        return expiryDateTo;
    }

    public void setExpiryDateTo(Calendar expiryDateTo)
    {
        this.expiryDateTo = expiryDateTo;
    }

    public Calendar getStartDateFrom()
    {
        return startDateFrom;
    }

    public void setStartDateFrom(Calendar startDateFrom)
    {
        this.startDateFrom = startDateFrom;
    }

    public Calendar getStartDateTo()
    {
        return startDateTo;
    }

    public void setStartDateTo(Calendar startDateTo)
    {
        this.startDateTo = startDateTo;
    }

    public Calendar getEndDateFrom()
    {
        return endDateFrom;
    }

    public void setEndDateFrom(Calendar endDateFrom)
    {
        this.endDateFrom = endDateFrom;
    }

    public Calendar getEndDateTo()
    {
        return endDateTo;
    }

    public void setEndDateTo(Calendar endDateTo)
    {
        this.endDateTo = endDateTo;
    }

    public BigDecimal getPriceFrom()
    {
        return priceFrom;
    }

    public void setPriceFrom(BigDecimal priceFrom)
    {
        this.priceFrom = priceFrom;
    }

    public BigDecimal getPriceTo()
    {
        return priceTo;
    }

    public void setPriceTo(BigDecimal priceTo)
    {
        this.priceTo = priceTo;
    }

    public int[] getManufacturerIds()
    {
        return manufacturerIds;
    }

    public void setManufacturerIds(int[] manufacturerIds)
    {
        this.manufacturerIds = manufacturerIds;
    }

    public int getManufacturerId()
    {
        return manufacturerId;
    }

    public void setManufacturerId(int manufacturerId)
    {
        this.manufacturerId = manufacturerId;
    }

    public BigDecimal getRatingEqual()
    {
        return ratingEqual;
    }

    public void setRatingEqual(BigDecimal ratingEqual)
    {
        this.ratingEqual = ratingEqual;
    }

    public BigDecimal getRatingGreaterThan()
    {
        return ratingGreaterThan;
    }

    public void setRatingGreaterThan(BigDecimal ratingGreaterThan)
    {
        this.ratingGreaterThan = ratingGreaterThan;
    }

    public BigDecimal getRatingLessThan()
    {
        return ratingLessThan;
    }

    public void setRatingLessThan(BigDecimal ratingLessThan)
    {
        this.ratingLessThan = ratingLessThan;
    }

    public Integer getQuantityEqual()
    {
        return quantityEqual;
    }

    public void setQuantityEqual(Integer quantityEqual)
    {
        this.quantityEqual = quantityEqual;
    }

    public Integer getQuantityGreaterThan()
    {
        return quantityGreaterThan;
    }

    public void setQuantityGreaterThan(Integer quantityGreaterThan)
    {
        this.quantityGreaterThan = quantityGreaterThan;
    }

    public Integer getQuantityLessThan()
    {
        return quantityLessThan;
    }

    public void setQuantityLessThan(Integer quantityLessThan)
    {
        this.quantityLessThan = quantityLessThan;
    }

    public Integer getOrderedEqual()
    {
        return orderedEqual;
    }

    public void setOrderedEqual(Integer orderedEqual)
    {
        this.orderedEqual = orderedEqual;
    }

    public Integer getOrderedGreaterThan()
    {
        return orderedGreaterThan;
    }

    public void setOrderedGreaterThan(Integer orderedGreaterThan)
    {
        this.orderedGreaterThan = orderedGreaterThan;
    }

    public Integer getOrderedLessThan()
    {
        return orderedLessThan;
    }

    public void setOrderedLessThan(Integer orderedLessThan)
    {
        this.orderedLessThan = orderedLessThan;
    }

    public boolean isReturnCustomFacets()
    {
        return returnCustomFacets;
    }

    public void setReturnCustomFacets(boolean returnCustomFacets)
    {
        this.returnCustomFacets = returnCustomFacets;
    }

    public TagGroupIf[] getTagGroups()
    {
        return tagGroups;
    }

    public void setTagGroups(TagGroupIf[] tagGroups)
    {
        this.tagGroups = tagGroups;
    }

    public boolean isSearchAllStores()
    {
        return searchAllStores;
    }

    public void setSearchAllStores(boolean searchAllStores)
    {
        this.searchAllStores = searchAllStores;
    }

    public String[] getStoresToSearch()
    {
        return storesToSearch;
    }

    public void setStoresToSearch(String[] storesToSearch)
    {
        this.storesToSearch = storesToSearch;
    }

    public SnippetOptionsIf getSnippetOptions()
    {
        return snippetOptions;
    }

    public void setSnippetOptions(SnippetOptionsIf snippetOptions)
    {
        this.snippetOptions = snippetOptions;
    }

    public boolean isReturnManufacturerFacets()
    {
        return returnManufacturerFacets;
    }

    public void setReturnManufacturerFacets(boolean returnManufacturerFacets)
    {
        this.returnManufacturerFacets = returnManufacturerFacets;
    }

    public boolean isReturnCategoryFacets()
    {
        return returnCategoryFacets;
    }

    public void setReturnCategoryFacets(boolean returnCategoryFacets)
    {
        this.returnCategoryFacets = returnCategoryFacets;
    }

    public PriceFacetOptionsIf getPriceFacetOptions()
    {
        return priceFacetOptions;
    }

    public void setPriceFacetOptions(PriceFacetOptionsIf priceFacetOptions)
    {
        this.priceFacetOptions = priceFacetOptions;
    }
}

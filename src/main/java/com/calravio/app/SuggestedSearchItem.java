/*
 * A mutable bean for one suggestion: an int id, raw and rich text strings, and product, category
 * and manufacturer ids, each read and written through plain accessors.
 */
package com.calravio.app;

/**
 * A suggestion returned by a suggested search
 */
public class SuggestedSearchItem
{
    private int id;

    /**
     * Raw and rich text are separate strings, so one can be null while the other is set.
     */
    private String rawText;

    private String richText;

    /**
     * Product, category and manufacturer ids are ints that start at 0 and are set independently of
     * one another.
     */
    private int productId;

    private int categoryId;

    private int manufacturerId;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getRawText()
    {
        return rawText;
    }

    public void setRawText(String rawText)
    {
        this.rawText = rawText;
    }

    public String getRichText()
    {
        return richText;
    }

    public void setRichText(String richText)
    {
        this.richText = richText;
    }

    public int getProductId()
    {
        return productId;
    }

    public void setProductId(int productId)
    {
        this.productId = productId;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public void setCategoryId(int categoryId)
    {
        this.categoryId = categoryId;
    }

    public int getManufacturerId()
    {
        return manufacturerId;
    }

    public void setManufacturerId(int manufacturerId)
    {
        this.manufacturerId = manufacturerId;
    }
}

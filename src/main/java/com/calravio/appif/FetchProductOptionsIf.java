package com.calravio.appif;

/**
 * Options that choose the catalog whose external prices and quantities are searched
 */
public interface FetchProductOptionsIf
{
    /**
     * The callers shown pass null in place of these options.
     */
    public String getCatalogId();

    public boolean isUseExternalPrice();

    public boolean isUseExternalQuantity();
}

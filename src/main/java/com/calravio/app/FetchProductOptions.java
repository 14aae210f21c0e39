/*
 * A mutable bean implementing FetchProductOptionsIf with a catalog id and two independent flags;
 * the flags start false and the id null, and each setter just overwrites its field.
 */
package com.calravio.app;

import com.calravio.appif.FetchProductOptionsIf;

/**
 * Options that choose the catalog whose external prices and quantities are searched
 */
public class FetchProductOptions implements FetchProductOptionsIf
{
    /**
     * Catalog id string, null until set and not checked here; it is stored apart from the flags,
     * which can be true while it is still null.
     */
    private String catalogId;

    private boolean useExternalPrice;

    private boolean useExternalQuantity;

    public String getCatalogId()
    {
        return catalogId;
    }

    public void setCatalogId(String catalogId)
    {
        this.catalogId = catalogId;
    }

    public boolean isUseExternalPrice()
    {
        return useExternalPrice;
    }

    public void setUseExternalPrice(boolean useExternalPrice)
    {
        this.useExternalPrice = useExternalPrice;
    }

    public boolean isUseExternalQuantity()
    {
        return useExternalQuantity;
    }

    public void setUseExternalQuantity(boolean useExternalQuantity)
    {
        this.useExternalQuantity = useExternalQuantity;
    }
}

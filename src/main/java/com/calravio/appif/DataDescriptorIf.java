/*
 * Declares what a product search page needs: an offset and a limit for the page, two order-by
 * strings, whether invisible products are shown, and custom values to match. There are ten text,
 * two integer and two decimal custom values, and each is paired with an int rule.
 */
package com.calravio.appif;

import java.math.BigDecimal;

/**
 * Describes the page of products to return, its order and the custom fields to match
 */
public interface DataDescriptorIf
{
    public int getOffset();

    public int getLimit();

    /**
     * SearchExample and SolrMgrTest pass names such as ORDER_BY_PRICE_ASCENDING here, and the
     * test's search helper also passes null.
     */
    public String getOrderBy();

    public String getOrderBy_1();

    public boolean isShowInvisible();

    public String getCustom1();

    public int getCustom1Rule();

    public String getCustom2();

    public int getCustom2Rule();

    public String getCustom3();

    public int getCustom3Rule();

    public String getCustom4();

    public int getCustom4Rule();

    public String getCustom5();

    public int getCustom5Rule();

    public String getCustom6();

    public int getCustom6Rule();

    public String getCustom7();

    public int getCustom7Rule();

    public String getCustom8();

    public int getCustom8Rule();

    public String getCustom9();

    public int getCustom9Rule();

    public String getCustom10();

    public int getCustom10Rule();

    public Integer getCustom1Int();

    public int getCustom1IntRule();

    public Integer getCustom2Int();

    public int getCustom2IntRule();

    public BigDecimal getCustom1Dec();

    public int getCustom1DecRule();

    public BigDecimal getCustom2Dec();

    public int getCustom2DecRule();
}

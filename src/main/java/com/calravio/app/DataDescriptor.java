/*
 * A mutable bean implementing DataDescriptorIf that carries paging, ordering and custom-field
 * filter values, each behind a plain getter and setter with no checks. Ten string custom fields,
 * two Integer fields and two BigDecimal fields each sit beside an int rule field of the same
 * number, so a value and its rule are set separately and neither setter touches the other. Nothing
 * is validated or defaulted: ints start at 0, the boolean at false and object fields at null until
 * a setter runs.
 */
package com.calravio.app;

import com.calravio.appif.DataDescriptorIf;
import java.math.BigDecimal;

/**
 * Describes the page of products to return, its order and the custom fields to match
 */
public class DataDescriptor implements DataDescriptorIf
{
    /**
     * Starting position of the page, stored as given without any range check.
     */
    private int offset;

    /**
     * Page size; it stays 0 unless set, and this class gives 0 no special meaning.
     */
    private int limit;

    /**
     * First sort key, null until set; the string is stored as given and not parsed here.
     */
    private String orderBy;

    /**
     * Second sort key, kept apart from orderBy with its own getter and setter; null until set.
     */
    private String orderBy_1;

    /**
     * False by default, so a descriptor that never calls the setter leaves this flag off.
     */
    private boolean showInvisible;

    /**
     * First of ten string custom values, custom1 to custom10; each is null until set and pairs
     * with the int rule field that follows it.
     */
    private String custom1;

    /**
     * Rule for custom1, an int that starts at 0 and is stored without checks; what a given rule
     * value means is decided by whatever reads this descriptor.
     */
    private int custom1Rule;

    private String custom2;

    private int custom2Rule;

    private String custom3;

    private int custom3Rule;

    private String custom4;

    private int custom4Rule;

    private String custom5;

    private int custom5Rule;

    private String custom6;

    private int custom6Rule;

    private String custom7;

    private int custom7Rule;

    private String custom8;

    private int custom8Rule;

    private String custom9;

    private int custom9Rule;

    private String custom10;

    private int custom10Rule;

    /**
     * Integer rather than int, so null can mark an unset value that a primitive could not tell
     * apart from 0; custom2Int works the same way.
     */
    private Integer custom1Int;

    /**
     * Rule for custom1Int, a primitive that is 0 until set even while custom1Int is still null.
     */
    private int custom1IntRule;

    private Integer custom2Int;

    private int custom2IntRule;

    /**
     * BigDecimal custom value, null until set and stored as passed; custom2Dec below works the
     * same way.
     */
    private BigDecimal custom1Dec;

    private int custom1DecRule;

    private BigDecimal custom2Dec;

    /**
     * Last of the fourteen rule fields; like the others, it is an int that starts at 0 whether or
     * not its value field was set.
     */
    private int custom2DecRule;

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public int getLimit()
    {
        return limit;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public String getOrderBy()
    {
        return orderBy;
    }

    public void setOrderBy(String orderBy)
    {
        this.orderBy = orderBy;
    }

    public String getOrderBy_1()
    {
        return orderBy_1;
    }

    public void setOrderBy_1(String orderBy_1)
    {
        this.orderBy_1 = orderBy_1;
    }

    public boolean isShowInvisible()
    {
        return showInvisible;
    }

    public void setShowInvisible(boolean showInvisible)
    {
        this.showInvisible = showInvisible;
    }

    public String getCustom1()
    {
        return custom1;
    }

    public void setCustom1(String custom1)
    {
        this.custom1 = custom1;
    }

    public int getCustom1Rule()
    {
        return custom1Rule;
    }

    /**
     * Changing a rule leaves its value untouched, and the reverse, so a caller building a filter
     * must call both setters to get a consistent pair.
     */
    public void setCustom1Rule(int custom1Rule)
    {
        this.custom1Rule = custom1Rule;
    }

    public String getCustom2()
    {
        return custom2;
    }

    public void setCustom2(String custom2)
    {
        this.custom2 = custom2;
    }

    public int getCustom2Rule()
    {
        return custom2Rule;
    }

    public void setCustom2Rule(int custom2Rule)
    {
        this.custom2Rule = custom2Rule;
    }

    public String getCustom3()
    {
        return custom3;
    }

    public void setCustom3(String custom3)
    {
        this.custom3 = custom3;
    }

    public int getCustom3Rule()
    {
        return custom3Rule;
    }

    public void setCustom3Rule(int custom3Rule)
    {
        this.custom3Rule = custom3Rule;
    }

    public String getCustom4()
    {
        return custom4;
    }

    public void setCustom4(String custom4)
    {
        this.custom4 = custom4;
    }

    public int getCustom4Rule()
    {
        return custom4Rule;
    }

    public void setCustom4Rule(int custom4Rule)
    {
        this.custom4Rule = custom4Rule;
    }

    public String getCustom5()
    {
        return custom5;
    }

    public void setCustom5(String custom5)
    {
        this.custom5 = custom5;
    }

    public int getCustom5Rule()
    {
        return custom5Rule;
    }

    public void setCustom5Rule(int custom5Rule)
    {
        this.custom5Rule = custom5Rule;
    }

    public String getCustom6()
    {
        return custom6;
    }

    public void setCustom6(String custom6)
    {
        this.custom6 = custom6;
    }

    public int getCustom6Rule()
    {
        return custom6Rule;
    }

    public void setCustom6Rule(int custom6Rule)
    {
        this.custom6Rule = custom6Rule;
    }

    public String getCustom7()
    {
        return custom7;
    }

    public void setCustom7(String custom7)
    {
        this.custom7 = custom7;
    }

    public int getCustom7Rule()
    {
        return custom7Rule;
    }

    public void setCustom7Rule(int custom7Rule)
    {
        this.custom7Rule = custom7Rule;
    }

    public String getCustom8()
    {
        return custom8;
    }

    public void setCustom8(String custom8)
    {
        this.custom8 = custom8;
    }

    public int getCustom8Rule()
    {
        return custom8Rule;
    }

    public void setCustom8Rule(int custom8Rule)
    {
        this.custom8Rule = custom8Rule;
    }

    public String getCustom9()
    {
        return custom9;
    }

    public void setCustom9(String custom9)
    {
        this.custom9 = custom9;
    }

    public int getCustom9Rule()
    {
        return custom9Rule;
    }

    public void setCustom9Rule(int custom9Rule)
    {
        this.custom9Rule = custom9Rule;
    }

    public String getCustom10()
    {
        return custom10;
    }

    public void setCustom10(String custom10)
    {
        this.custom10 = custom10;
    }

    public int getCustom10Rule()
    {
        return custom10Rule;
    }

    public void setCustom10Rule(int custom10Rule)
    {
        this.custom10Rule = custom10Rule;
    }

    public Integer getCustom1Int()
    {
        return custom1Int;
    }

    public void setCustom1Int(Integer custom1Int)
    {
        this.custom1Int = custom1Int;
    }

    public int getCustom1IntRule()
    {
        return custom1IntRule;
    }

    public void setCustom1IntRule(int custom1IntRule)
    {
        this.custom1IntRule = custom1IntRule;
    }

    public Integer getCustom2Int()
    {
        return custom2Int;
    }

    public void setCustom2Int(Integer custom2Int)
    {
        this.custom2Int = custom2Int;
    }

    public int getCustom2IntRule()
    {
        return custom2IntRule;
    }

    public void setCustom2IntRule(int custom2IntRule)
    {
        this.custom2IntRule = custom2IntRule;
    }

    public BigDecimal getCustom1Dec()
    {
        return custom1Dec;
    }

    public void setCustom1Dec(BigDecimal custom1Dec)
    {
        this.custom1Dec = custom1Dec;
    }

    public int getCustom1DecRule()
    {
        return custom1DecRule;
    }

    public void setCustom1DecRule(int custom1DecRule)
    {
        this.custom1DecRule = custom1DecRule;
    }

    public BigDecimal getCustom2Dec()
    {
        return custom2Dec;
    }

    public void setCustom2Dec(BigDecimal custom2Dec)
    {
        this.custom2Dec = custom2Dec;
    }

    public int getCustom2DecRule()
    {
        return custom2DecRule;
    }

    public void setCustom2DecRule(int custom2DecRule)
    {
        this.custom2DecRule = custom2DecRule;
    }
}

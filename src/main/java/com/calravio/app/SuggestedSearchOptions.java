/*
 * A mutable bean implementing SuggestedSearchOptionsIf with the text to complete, a language given
 * by code or by id, a limit, two text flags and start and end tags.
 */
package com.calravio.app;

import com.calravio.appif.SuggestedSearchOptionsIf;

/**
 * Options for a suggested search
 */
public class SuggestedSearchOptions implements SuggestedSearchOptionsIf
{
    private String searchText;

    /**
     * Language code string, null until set; it is stored beside languageId and neither setter
     * changes the other.
     */
    private String languageCode;

    /**
     * Starts at -1 rather than 0, so an unset id reads differently from id 0.
     */
    private int languageId = -1;

    /**
     * Also starts at -1, not 0; any int passed to the setter replaces it.
     */
    private int limit = -1;

    /**
     * Raw and rich text flags start false and are set independently.
     */
    private boolean returnRawText;

    private boolean returnRichText;

    /**
     * Tags are stored as given and null until set; endTag is separate, so one can be set without
     * the other.
     */
    private String startTag;

    private String endTag;

    public String getSearchText()
    {
        return searchText;
    }

    public void setSearchText(String searchText)
    {
        this.searchText = searchText;
    }

    public String getLanguageCode()
    {
        return languageCode;
    }

    public void setLanguageCode(String languageCode)
    {
        this.languageCode = languageCode;
    }

    public int getLanguageId()
    {
        return languageId;
    }

    public void setLanguageId(int languageId)
    {
        this.languageId = languageId;
    }

    public int getLimit()
    {
        return limit;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public boolean isReturnRawText()
    {
        return returnRawText;
    }

    public void setReturnRawText(boolean returnRawText)
    {
        this.returnRawText = returnRawText;
    }

    public boolean isReturnRichText()
    {
        return returnRichText;
    }

    public void setReturnRichText(boolean returnRichText)
    {
        this.returnRichText = returnRichText;
    }

    public String getStartTag()
    {
        return startTag;
    }

    public void setStartTag(String startTag)
    {
        this.startTag = startTag;
    }

    public String getEndTag()
    {
        return endTag;
    }

    public void setEndTag(String endTag)
    {
        this.endTag = endTag;
    }
}

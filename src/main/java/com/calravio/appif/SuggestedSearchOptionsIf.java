package com.calravio.appif;

/**
 * Options for a suggested search
 */
public interface SuggestedSearchOptionsIf
{
    /**
     * An empty text gives no suggestions at all.
     */
    public String getSearchText();

    public String getLanguageCode();

    /**
     * @return the language id, -1 when none is specified
     */
    public int getLanguageId();

    /**
     * @return the number of suggestions, -1 when none is specified
     */
    public int getLimit();

    public boolean isReturnRawText();

    public boolean isReturnRichText();

    /**
     * Put around the matched part only, as in <b>Zorbw</b>idget Red.
     */
    public String getStartTag();

    public String getEndTag();
}

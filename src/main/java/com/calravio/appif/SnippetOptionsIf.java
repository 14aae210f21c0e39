package com.calravio.appif;

/**
 * Options for the snippets of product descriptions returned by a product search
 */
public interface SnippetOptionsIf
{
    public boolean isEnableSnippets();

    public int getNumberOfSnippets();

    public int getSnippetSizeInChars();

    /**
     * Put around each keyword as given, spaces and quotes included.
     */
    public String getPreKeywordHighlight();

    public String getPostKeywordHighlight();
}

/*
 * A mutable bean implementing SnippetOptionsIf with an enable flag, a snippet count, a size in
 * characters and two highlight strings; each accessor stores or returns its field as is.
 */
package com.calravio.app;

import com.calravio.appif.SnippetOptionsIf;

/**
 * Options for the snippets of product descriptions returned by a product search
 */
public class SnippetOptions implements SnippetOptionsIf
{
    /**
     * False by default, and the other four fields keep their values whatever this flag holds.
     */
    private boolean enableSnippets;

    /**
     * Count and size are ints that start at 0 and are stored without range checks.
     */
    private int numberOfSnippets;

    private int snippetSizeInChars;

    /**
     * Text placed before a keyword, null until set; it is independent of postKeywordHighlight, so
     * one can be set without the other.
     */
    private String preKeywordHighlight;

    private String postKeywordHighlight;

    public boolean isEnableSnippets()
    {
        return enableSnippets;
    }

    public void setEnableSnippets(boolean enableSnippets)
    {
        this.enableSnippets = enableSnippets;
    }

    public int getNumberOfSnippets()
    {
        return numberOfSnippets;
    }

    public void setNumberOfSnippets(int numberOfSnippets)
    {
        this.numberOfSnippets = numberOfSnippets;
    }

    public int getSnippetSizeInChars()
    {
        return snippetSizeInChars;
    }

    public void setSnippetSizeInChars(int snippetSizeInChars)
    {
        this.snippetSizeInChars = snippetSizeInChars;
    }

    public String getPreKeywordHighlight()
    {
        return preKeywordHighlight;
    }

    public void setPreKeywordHighlight(String preKeywordHighlight)
    {
        this.preKeywordHighlight = preKeywordHighlight;
    }

    public String getPostKeywordHighlight()
    {
        return postKeywordHighlight;
    }

    public void setPostKeywordHighlight(String postKeywordHighlight)
    {
        this.postKeywordHighlight = postKeywordHighlight;
    }
}

/*
 * Runs one suggested search and one product search for the first argument through a SolrMgr built
 * over a default KKEng. It prints the suggestions, the page of product ids with the total and
 * price range, and any manufacturer, category, price and snippet facets. A second argument is
 * parsed as a product id and removed from the index, but only after both searches have printed.
 */
package com.calravio.example;

import com.calravio.app.Category;
import com.calravio.app.DataDescriptor;
import com.calravio.app.KKEng;
import com.calravio.app.KKPriceFacet;
import com.calravio.app.Manufacturer;
import com.calravio.app.PriceFacetOptions;
import com.calravio.app.ProductSearch;
import com.calravio.app.SnippetOptions;
import com.calravio.app.SolrProducts;
import com.calravio.app.SuggestedSearchItem;
import com.calravio.app.SuggestedSearchOptions;
import com.calravio.bl.SolrMgr;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

/**
 * What a caller of the Solr manager does: a suggested search and a product search for a text,
 * and the removal of a product when its id is given.
 * <p>
 * Usage: SearchExample text [productIdToRemove]
 */
public class SearchExample
{
    /**
     * With no arguments, args[0] throws ArrayIndexOutOfBoundsException before anything is printed.
     * A second argument that is not numeric throws NumberFormatException only at the end.
     */
    public static void main(String[] args) throws Exception
    {
        SolrMgr solrMgr = new SolrMgr(new KKEng());

        SuggestedSearchOptions opts = new SuggestedSearchOptions();
        opts.setSearchText(args[0]);
        // Asks for both the plain text and the tagged text; only the tagged rich text is printed
        // below.
        opts.setReturnRawText(true);
        opts.setReturnRichText(true);
        opts.setStartTag("<b>");
        opts.setEndTag("</b>");
        System.out.println("Suggestions for " + args[0] + ":");
        // The query argument is null and the text travels in the options. Null entries in the
        // returned array are skipped.
        for (SuggestedSearchItem item : solrMgr.getSuggestedSearchItems(null, opts))
        {
            if (item != null)
            {
                System.out.println("  " + item.getRichText() + " (product " + item.getProductId()
                        + ", category " + item.getCategoryId() + ", manufacturer "
                        + item.getManufacturerId() + ")");
            }
        }

        ProductSearch search = new ProductSearch();
        search.setSearchText(args[0]);
        // Per ProductSearchIf, rule 3 matches the text anywhere and -99 also searches
        // descriptions, so a word found only in a description still matches and can yield
        // snippets.
        search.setSearchTextRule(3);
        search.setWhereToSearch(-99);
        search.setReturnManufacturerFacets(true);
        search.setReturnCategoryFacets(true);
        // No start or end price is set, only the scale and 50-wide buckets. In the test, keeping
        // empty facets lists an empty bucket such as 100.00-150.00:0 rather than merging it into
        // its neighbour.
        PriceFacetOptions priceFacets = new PriceFacetOptions();
        priceFacets.setScale(2);
        priceFacets.setFacetSize(new BigDecimal("50"));
        priceFacets.setCreateEmptyFacets(true);
        search.setPriceFacetOptions(priceFacets);
        // Asks for up to two snippets per product, each sized by 40 characters, with matched words
        // wrapped in square brackets.
        SnippetOptions snippets = new SnippetOptions();
        snippets.setEnableSnippets(true);
        snippets.setNumberOfSnippets(2);
        snippets.setSnippetSizeInChars(40);
        snippets.setPreKeywordHighlight("[");
        snippets.setPostKeywordHighlight("]");
        search.setSnippetOptions(snippets);
        DataDescriptor dataDesc = new DataDescriptor();
        // A page of at most ten products, cheapest first.
        dataDesc.setLimit(10);
        dataDesc.setOrderBy("ORDER_BY_PRICE_ASCENDING");

        // Uses the same trailing arguments as the test's search helper: null fetch options, price
        // suffix 1 and language -1.
        SolrProducts prods = solrMgr.searchForProducts(null, dataDesc, search, 1, -1, null);
        System.out.println("Products for " + args[0] + ": " + prods.getProductIds() + " of "
                + prods.getTotalNumProducts() + ", prices " + prods.getMinPrice() + " to "
                + prods.getMaxPrice());
        // Each facet kind is null-checked before looping, so a null array prints nothing instead
        // of throwing.
        if (prods.getManufacturerFacets() != null)
        {
            for (Manufacturer manu : prods.getManufacturerFacets())
            {
                System.out.println("  manufacturer " + manu.getName() + ": "
                        + manu.getNumberOfProducts());
            }
        }
        if (prods.getCategoryFacets() != null)
        {
            for (Category cat : prods.getCategoryFacets())
            {
                System.out.println("  category " + cat.getName() + ": "
                        + cat.getNumberOfProducts());
            }
        }
        if (prods.getPriceFacets() != null)
        {
            for (KKPriceFacet facet : prods.getPriceFacets())
            {
                System.out.println("  price " + facet.getLowerLimit() + " to "
                        + facet.getUpperLimit() + ": " + facet.getNumProds());
            }
        }
        if (prods.getSnippetMap() != null)
        {
            // Keys are product ids and values are that product's snippets; Arrays.toString prints
            // them as [a, b].
            for (Map.Entry<Integer, String[]> entry : prods.getSnippetMap().entrySet())
            {
                System.out.println("  snippets of product " + entry.getKey() + ": "
                        + Arrays.toString(entry.getValue()));
            }
        }

        // The removal comes last, so the removed product can still appear in the output above.
        if (args.length > 1)
        {
            solrMgr.removeProductFromSearchEngine(Integer.parseInt(args[1]));
            System.out.println("Removed product " + args[1]);
        }
    }
}

/*
 * Integration tests that seed rows into the store's database and documents into Solr once, then
 * drive the manager through suggestions, faceted search, ordering, snippets, multi-store limits,
 * deletes and settings reloads. Setup inserts with ON CONFLICT DO NOTHING and posts with commit,
 * so reruns reuse the same fixtures. All tests share one static engine and manager. Configuration
 * changes go through setConfig, and SOLR_URL, the regexes and the delete setting are put back in
 * finally blocks.
 */
package com.calravio.bl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calravio.app.Category;
import com.calravio.app.DataDescriptor;
import com.calravio.app.KKEng;
import com.calravio.app.KKException;
import com.calravio.app.KKFacet;
import com.calravio.app.KKPriceFacet;
import com.calravio.app.Manufacturer;
import com.calravio.app.PriceFacetOptions;
import com.calravio.app.ProductSearch;
import com.calravio.app.SnippetOptions;
import com.calravio.app.SolrProducts;
import com.calravio.app.SuggestedSearchItem;
import com.calravio.app.SuggestedSearchOptions;
import com.calravio.app.TagGroup;
import com.calravio.appif.TagGroupIf;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SolrMgr as the engine builds it, against the PostgreSQL and Solr that bin/services starts. Its
 * products, categories (901 above 902 above 903; 904; 905) and manufacturers are its own.
 */
public class SolrMgrTest
{
    /**
     * The helpers sql, solrUrl, search and setConfig all read these two fields, so setUp must run
     * first.
     */
    static KKEng eng;

    static SolrMgr solrMgr;

    @BeforeClass
    public static void setUp() throws Exception
    {
        eng = new KKEng();
        // Category 901 gets no name row, so only 902, 903 and 904 can appear named in category
        // facets. Category 905 holds store2's product and the delete test's products.
        sql("INSERT INTO category (id, parent_id) VALUES (901, NULL), (902, 901), (903, 902), "
                + "(904, NULL), (905, NULL) ON CONFLICT DO NOTHING");
        sql("INSERT INTO category_name VALUES (902, 1, 'Hand Tools'), (903, 1, 'Hammers'), "
                + "(904, 1, 'Garden') ON CONFLICT DO NOTHING");
        sql("INSERT INTO manufacturer VALUES (901, 'Zorbco'), (902, 'Blaxo') "
                + "ON CONFLICT DO NOTHING");
        solrMgr = new SolrMgr(eng);
        // Posts four documents: 9001 to 9003 in store1 and 9004 in store2, priced 10, 160, 60 and
        // 30. Only 9001 has a description. Each term field holds suggestion text followed by
        // {product,category,manufacturer}, and 9003 leaves its category empty.
        post("<add>" + doc(9001, "store1", "Red Zorbwidget", 903, 901, "10", "Red",
                "<field name=\"desc_en\">This widget is zorbsnippet approved and strong</field>"
                        + term("Zorbwidget Red{9001,903,901}"))
                + doc(9002, "store1", "Blue Zorbwidget", 902, 901, "160", "Blue",
                        term("Zorbwidget Blue{9002,902,901}"))
                + doc(9003, "store1", "Green Zorbgadget", 904, 902, "60", "Red",
                        term("Zorbgadget{9003,,902}"))
                + doc(9004, "store2", "Zorblamp", 905, 902, "30", "Red", "") + "</add>", true);
    }

    @Test
    public void suggestedSearchReadsTermsByPrefix() throws Exception
    {
        // The prefix Zorbw matches both widget terms. Their order is not asserted, so the red item
        // is picked by product id.
        SuggestedSearchItem[] items = solrMgr.getSuggestedSearchItems(null, suggest("Zorbw"));
        assertEquals(2, items.length);
        SuggestedSearchItem red = items[0].getProductId() == 9001 ? items[0] : items[1];
        assertEquals("Zorbwidget Red", red.getRawText());
        // Only the typed prefix is wrapped in the start and end tags.
        assertEquals("<b>Zorbw</b>idget Red", red.getRichText());
        assertEquals(903, red.getCategoryId());
        assertEquals(901, red.getManufacturerId());

        SuggestedSearchItem gadget = solrMgr.getSuggestedSearchItems(null, suggest("Zorbg"))[0];
        assertEquals(9003, gadget.getProductId());
        // The empty category slot in 9003's term comes back as 0.
        assertEquals(0, gadget.getCategoryId());
        assertEquals(902, gadget.getManufacturerId());

        // Empty text yields no items rather than every term.
        assertEquals(0, solrMgr.getSuggestedSearchItems(null, suggest("")).length);
    }

    @Test
    public void suggestedSearchUsesTheConfiguredRegex() throws Exception
    {
        try
        {
            // With a pre regex of .+ and a post regex of .*, the text gadget matches inside
            // Zorbgadget and not only at its start.
            setConfig("SOLR_TERMS_PRE_REGEX", ".+");
            setConfig("SOLR_TERMS_POST_REGEX", ".*");
            SuggestedSearchItem[] items = solrMgr.getSuggestedSearchItems(null, suggest("gadget"));
            assertEquals(1, items.length);
            assertEquals("Zorb<b>gadget</b>", items[0].getRichText());
            assertEquals(9003, items[0].getProductId());
        } finally
        {
            setConfig("SOLR_TERMS_PRE_REGEX", "");
            setConfig("SOLR_TERMS_POST_REGEX", "");
        }
    }

    @Test
    public void searchMatchesFreeTextByRule() throws Exception
    {
        // Each row is the text, the rule and the expected sorted ids. ORBGADGET under rule 1 (ends
        // with) matches Zorbgadget despite case. DGE under rule 3 (contains) is in all three
        // names.
        String[][] cases = { { "Zorbwidget", "0", "[9001, 9002]" },
                { "ORBGADGET", "1", "[9003]" }, { "zorbw", "2", "[9001, 9002]" },
                { "DGE", "3", "[9001, 9002, 9003]" } };
        for (String[] c : cases)
        {
            ProductSearch ps = new ProductSearch();
            ps.setSearchText(c[0]);
            ps.setSearchTextRule(Integer.parseInt(c[1]));
            // Categories 901 and 904 with subcategories cover every store1 product, so only the
            // text decides the result.
            ps.setCategoryIds(new int[] { 901, 904 });
            ps.setSearchInSubCats(true);
            // The case's text is the assertion message, so a failure names its row.
            assertEquals(c[0], c[2], ids(search(ps, null)).toString());
        }
    }

    @Test
    public void searchInSubCategoriesAtEveryDepth() throws Exception
    {
        ProductSearch ps = new ProductSearch();
        ps.setCategoryId(901);
        ps.setSearchInSubCats(true);
        // Products 9001 and 9002 lie in 903 and 902, below 901; category 901 itself holds none,
        // hence [] without subcategories.
        assertEquals("[9001, 9002]", ids(search(ps, null)).toString());
        ps.setSearchInSubCats(false);
        assertEquals("[]", ids(search(ps, null)).toString());
    }

    @Test
    public void searchReturnsNamedFacetsWithCounts() throws Exception
    {
        ProductSearch ps = ourProducts();
        ps.setReturnManufacturerFacets(true);
        ps.setReturnCategoryFacets(true);
        ps.setReturnCustomFacets(true);
        // Group 1 reads the facet_1 colours written by doc(). No document has facet_2, so Size
        // comes back with null values.
        ps.setTagGroups(new TagGroupIf[] { tagGroup("Colour", 1, null), tagGroup("Size", 2, null) });
        SolrProducts prods = search(ps, null);

        // Zorbco (901) has 9001 and 9002, and Blaxo (902) has 9003; 9004 is outside the categories
        // searched. The larger count is expected first.
        Manufacturer[] manus = prods.getManufacturerFacets();
        assertEquals("Zorbco", manus[0].getName());
        assertEquals(2, manus[0].getNumberOfProducts());
        assertEquals("Blaxo", manus[1].getName());
        assertEquals(1, manus[1].getNumberOfProducts());
        List<String> cats = new ArrayList<String>();
        for (Category cat : prods.getCategoryFacets())
        {
            cats.add(cat.getName() + "=" + cat.getNumberOfProducts());
        }
        // The order of category facets is not asserted, so entries are sorted before comparing.
        Collections.sort(cats);
        assertEquals("[Garden=1, Hammers=1, Hand Tools=1]", cats.toString());
        KKFacet colour = prods.getCustomFacets()[0];
        assertEquals("Colour", colour.getName());
        assertEquals("Red", colour.getValues()[0].getName());
        assertEquals(2, colour.getValues()[0].getNumber());
        assertEquals("Blue", colour.getValues()[1].getName());
        assertEquals("Size", prods.getCustomFacets()[1].getName());
        assertNull(prods.getCustomFacets()[1].getValues());

        ps.setTagGroups(new TagGroupIf[] { tagGroup("Colour", 1, "Red") });
        // The Red constraint keeps 9001 and 9003. 9004 is red too but lies in category 905.
        assertEquals("[9001, 9003]", ids(search(ps, null)).toString());
    }

    @Test
    public void searchReturnsPriceFacetsAndStats() throws Exception
    {
        ProductSearch ps = ourProducts();
        PriceFacetOptions opts = new PriceFacetOptions();
        opts.setScale(2);
        opts.setStartPrice(new BigDecimal("0"));
        opts.setEndPrice(new BigDecimal("200"));
        opts.setFacetSize(new BigDecimal("50"));
        opts.setCreateEmptyFacets(true);
        ps.setPriceFacetOptions(opts);
        SolrProducts prods = search(ps, null);
        // Prices 10, 60 and 160 fall into 0-50, 50-100 and 150-200 of the 50-wide buckets from 0
        // to 200. The empty 100-150 bucket is listed because empty facets are on.
        assertEquals("[0.00-50.00:1, 50.00-100.00:1, 100.00-150.00:0, 150.00-200.00:1]",
                priceFacets(prods));
        // compareTo checks only the value; BigDecimal.equals would also compare the scale, so
        // 10.00 would not equal 10.
        assertEquals(0, prods.getMinPrice().compareTo(new BigDecimal("10")));
        assertEquals(0, prods.getMaxPrice().compareTo(new BigDecimal("160")));

        // With empty facets off, the empty bucket is joined to the one below it, giving
        // 50.00-150.00:1.
        opts.setCreateEmptyFacets(false);
        assertEquals("[0.00-50.00:1, 50.00-150.00:1, 150.00-200.00:1]",
                priceFacets(search(ps, null)));
    }

    @Test
    public void searchInDescriptionsReturnsSnippets() throws Exception
    {
        ProductSearch ps = new ProductSearch();
        ps.setSearchText("zorbsnippet");
        // The word appears only in 9001's description, so the default search finds nothing; -99
        // widens the search to descriptions.
        assertEquals(0, search(ps, null).getTotalNumProducts());

        ps.setWhereToSearch(-99);
        SnippetOptions opts = new SnippetOptions();
        opts.setEnableSnippets(true);
        opts.setNumberOfSnippets(1);
        opts.setSnippetSizeInChars(100);
        opts.setPreKeywordHighlight("[");
        opts.setPostKeywordHighlight("]");
        ps.setSnippetOptions(opts);
        SolrProducts prods = search(ps, null);
        assertEquals("[9001]", prods.getProductIds().toString());
        // The 46-character description is under the 100-character size, so the one snippet is the
        // whole text with the keyword bracketed.
        assertEquals("This widget is [zorbsnippet] approved and strong",
                prods.getSnippetMap().get(9001)[0]);

        // Highlight tags with a space and quotes reach Solr as they are
        opts.setPreKeywordHighlight("<em class=\"hl\">");
        opts.setPostKeywordHighlight("</em>");
        assertEquals("This widget is <em class=\"hl\">zorbsnippet</em> approved and strong",
                search(ps, null).getSnippetMap().get(9001)[0]);
    }

    @Test
    public void searchOrdersProducts() throws Exception
    {
        // Descending price 160, 60, 10 gives 9002, 9003, 9001. By name, Blue, Green and Red give
        // the same order ascending and the reverse descending.
        assertEquals("[9002, 9003, 9001]",
                search(ourProducts(), "ORDER_BY_PRICE_DESCENDING").getProductIds().toString());
        assertEquals("[9002, 9003, 9001]",
                search(ourProducts(), "ORDER_BY_NAME_ASCENDING").getProductIds().toString());
        assertEquals("[9001, 9003, 9002]",
                search(ourProducts(), "ORDER_BY_NAME_DESCENDING").getProductIds().toString());
    }

    @Test
    public void multiStoreSearchKeepsToTheStore() throws Exception
    {
        // A Properties with defaults changes only mode to 2 and reads every other setting from the
        // defaults.
        Properties settings = new Properties(KKEng.getDefaultSettings());
        settings.setProperty("mode", "2");
        SolrMgr multiStoreMgr = new SolrMgr(new KKEng(settings));
        ProductSearch ps = ourProducts();
        // Category 905 is added so that store2's 9004 falls inside the categories, yet the first
        // search still returns only store1's products.
        ps.setCategoryIds(new int[] { 901, 904, 905 });
        DataDescriptor dd = new DataDescriptor();
        dd.setLimit(10);
        assertEquals("[9001, 9002, 9003]",
                ids(multiStoreMgr.searchForProducts(null, dd, ps, 1, -1, null)).toString());
        ps.setSearchAllStores(true);
        // Its manager removes only the store's own products
        multiStoreMgr.removeProductFromSearchEngine(9004);
        // Once all stores are searched, 9004 appears, so the removal made through a store1 manager
        // left store2's document in place.
        assertEquals("[9001, 9002, 9003, 9004]",
                ids(multiStoreMgr.searchForProducts(null, dd, ps, 1, -1, null)).toString());
    }

    @Test(expected = KKException.class)
    public void searchInAnUnknownLanguageFails() throws Exception
    {
        // Language 999 is expected to have no row, which makes the search throw KKException.
        solrMgr.searchForProducts(null, new DataDescriptor(), new ProductSearch(), 1, 999, null);
    }

    @Test
    public void removedProductGoesAtOnceOrAtTheNextCommit() throws Exception
    {
        // Two products with the same name, so after each delete the other one shows that the
        // search still runs.
        post("<add>" + doc(9010, "store1", "Zorbremove", 905, 901, "5", "Red", "")
                + doc(9011, "store1", "Zorbremove", 905, 901, "5", "Red", "") + "</add>", true);
        ProductSearch ps = new ProductSearch();
        ps.setSearchText("zorbremove");
        solrMgr.removeProductFromSearchEngine(9010);
        // Under the default setting, the delete of 9010 is visible at once.
        assertEquals("[9011]", ids(search(ps, null)).toString());
        try
        {
            setConfig("SOLR_DELETE_ON_COMMIT", "false");
            solrMgr.removeProductFromSearchEngine(9011);
            // With delete-on-commit off, 9011 stays searchable until a bare commit is posted.
            assertEquals("[9011]", ids(search(ps, null)).toString());
            post("<commit/>", false);
            assertEquals("[]", ids(search(ps, null)).toString());
        } finally
        {
            setConfig("SOLR_DELETE_ON_COMMIT", "true");
        }
    }

    @Test
    public void refreshConfigsReadsTheSettings() throws Exception
    {
        // Reads the current URL before changing it so that finally can restore it.
        String solrUrl = solrUrl();
        try
        {
            setConfig("USE_SOLR_SEARCH", "false");
            assertFalse(solrMgr.useSolr());
            setConfig("USE_SOLR_SEARCH", "true");
            assertTrue(solrMgr.useSolr());

            // Solr has no core by that name
            setConfig("SOLR_URL", "http://localhost:8983/solr/nocore");
            try
            {
                // The search against the missing core is expected to throw FileNotFoundException,
                // which the inner catch absorbs.
                search(ourProducts(), null);
                fail("searched a core that is not there");
            } catch (FileNotFoundException e)
            {
            }
            // The removal must throw too; the outer catch takes that exception, so fail runs only
            // if it does not.
            solrMgr.removeProductFromSearchEngine(9001);
            fail("removed from a core that is not there");
        } catch (FileNotFoundException e)
        {
        } finally
        {
            setConfig("SOLR_URL", solrUrl);
        }
        // With the URL restored, the three store1 products are found again.
        assertEquals(3, search(ourProducts(), null).getTotalNumProducts());

        // A store whose manager is made without SOLR_URL
        Properties settings = new Properties(KKEng.getDefaultSettings());
        settings.setProperty("storeId", "store9");
        try
        {
            // With the SOLR_URL row deleted, a manager for store9 is built and searched; the
            // message checked below must result. The finally block writes the row back and reloads
            // the shared manager.
            sql("DELETE FROM configuration WHERE config_key = 'SOLR_URL'");
            SolrMgr noUrlMgr = new SolrMgr(new KKEng(settings));
            noUrlMgr.searchForProducts(null, new DataDescriptor(), ourProducts(), 1, -1, null);
            fail("searched without SOLR_URL");
        } catch (KKException e)
        {
            assertTrue(e.getMessage().contains("SOLR_URL has not been configured"));
        } finally
        {
            setConfig("SOLR_URL", solrUrl);
        }
    }

    /*
     * The products of store1 in the test's categories
     */
    static ProductSearch ourProducts()
    {
        ProductSearch ps = new ProductSearch();
        ps.setCategoryIds(new int[] { 901, 904 });
        ps.setSearchInSubCats(true);
        return ps;
    }

    /**
     * A page of ten holds every fixture match; a null orderBy is passed through unchanged.
     */
    static SolrProducts search(ProductSearch ps, String orderBy) throws Exception
    {
        DataDescriptor dd = new DataDescriptor();
        dd.setLimit(10);
        dd.setOrderBy(orderBy);
        return solrMgr.searchForProducts(null, dd, ps, 1, -1, null);
    }

    /**
     * Returns a sorted copy of the page's ids so assertions do not depend on result order. Null
     * ids give an empty list, shown as [].
     */
    static List<Integer> ids(SolrProducts prods)
    {
        List<Integer> ids = new ArrayList<Integer>();
        if (prods.getProductIds() != null)
        {
            ids.addAll(prods.getProductIds());
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Formats each facet as lower-upper:count in the order returned.
     */
    static String priceFacets(SolrProducts prods)
    {
        List<String> facets = new ArrayList<String>();
        for (KKPriceFacet f : prods.getPriceFacets())
        {
            facets.add(f.getLowerLimit() + "-" + f.getUpperLimit() + ":" + f.getNumProds());
        }
        return facets.toString();
    }

    static SuggestedSearchOptions suggest(String text)
    {
        SuggestedSearchOptions opts = new SuggestedSearchOptions();
        opts.setSearchText(text);
        opts.setReturnRawText(true);
        opts.setReturnRichText(true);
        opts.setStartTag("<b>");
        opts.setEndTag("</b>");
        return opts;
    }

    /**
     * The facet test passes a null constraint to list a group's values without filtering.
     */
    static TagGroup tagGroup(String name, int number, String constraint)
    {
        TagGroup tagGroup = new TagGroup();
        tagGroup.setName(name);
        tagGroup.setFacetNumber(number);
        tagGroup.setFacetConstraint(constraint);
        return tagGroup;
    }

    static String term(String term)
    {
        // Builds a term_store1_en field; text such as Zorbwidget Red{9001,903,901} is read back as
        // product 9001, category 903 and manufacturer 901.
        return "<field name=\"term_store1_en\">" + term + "</field>";
    }

    static String doc(int id, String storeId, String name, int catId, int manuId, String price,
            String colour, String more)
    {
        // The name is written to both name_en and nameSort_en, the price to price1 and the colour
        // to facet_1. Every document is marked not invisible with status true. The more argument
        // is appended as raw XML.
        return "<doc><field name=\"id\">" + id + "</field><field name=\"store_id\">" + storeId
                + "</field><field name=\"name_en\">" + name + "</field><field name=\"nameSort_en\">"
                + name + "</field><field name=\"cat_id\">" + catId
                + "</field><field name=\"manu_id\">" + manuId + "</field><field name=\"price1\">"
                + price + "</field><field name=\"facet_1\">" + colour
                + "</field><field name=\"invisible\">false</field>"
                + "<field name=\"status\">true</field>" + more + "</doc>";
    }

    static String solrUrl() throws Exception
    {
        // Reads SOLR_URL on each call; if the row is missing, getConfiguration returns null and
        // getValue throws NullPointerException.
        return new ConfigurationMgr(eng).getConfiguration(false, "SOLR_URL").getValue();
    }

    static void post(String xml, boolean commit) throws Exception
    {
        // Posts to the update handler under the configured URL, adding commit=true only when
        // asked.
        URL url = new URL(solrUrl() + "/update" + (commit ? "?commit=true" : ""));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        try (OutputStream out = conn.getOutputStream())
        {
            out.write(xml.getBytes("UTF-8"));
        }
        // Any reply other than 200 fails the calling test.
        assertEquals(200, conn.getResponseCode());
    }

    static void sql(String sql, Object... params) throws Exception
    {
        try (Connection conn = eng.getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                // Parameters are bound in order, 1-based as JDBC requires.
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    static void setConfig(String key, String value) throws Exception
    {
        // Upserts on config_key, so the same call both creates and changes a setting. It then
        // reloads the shared manager, which is how every configuration change in these tests
        // reaches it.
        sql("INSERT INTO configuration VALUES (?, ?) ON CONFLICT (config_key) "
                + "DO UPDATE SET config_value = EXCLUDED.config_value", key, value);
        solrMgr.refreshConfigs();
    }
}

/*
 * Builds Solr HTTP query strings from product search criteria and from type-ahead options, sends
 * them as GET requests and turns the replies into result objects. Connection URLs, term-regex
 * settings and flags are loaded once per store into a shared synchronized map by refreshConfigs
 * under one lock, and every query method reads them from there. A product search runs
 * searchForProducts, then the beforeSendQuery hook, then sendQueryToSolr, which uses
 * getSolrSelectUrl. The XML reply then goes through parseReply, traverse and processNode to the
 * handlers for products, facets, price ranges, stats and snippets. Type-ahead suggestions use the
 * terms URL and parse the reply by string splitting instead of DOM.
 */
package com.calravio.bl;

import com.calravio.app.Category;
import com.calravio.app.KKConfiguration;
import com.calravio.app.KKException;
import com.calravio.app.KKFacet;
import com.calravio.app.KKPriceFacet;
import com.calravio.app.Language;
import com.calravio.app.Manufacturer;
import com.calravio.app.NameNumber;
import com.calravio.app.SolrProducts;
import com.calravio.app.SuggestedSearchItem;
import com.calravio.appif.DataDescriptorIf;
import com.calravio.appif.FetchProductOptionsIf;
import com.calravio.appif.KKEngIf;
import com.calravio.appif.NameNumberIf;
import com.calravio.appif.ProductSearchIf;
import com.calravio.appif.SuggestedSearchOptionsIf;
import com.calravio.appif.TagGroupIf;
import com.calravio.blif.SolrMgrIf;
import com.calravio.util.SolrUtils;
import com.workingdogs.village.DataSetException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.torque.TorqueException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This manager interfaces with a Solr search server.
 */
public class SolrMgr extends BaseMgr implements SolrMgrIf
{
    /**
     * One logger shared by all instances; it is also handed to BaseMgr.init so the base class logs
     * under this class name.
     */
    protected static Log log = LogFactory.getLog(SolrMgr.class);

    // Data that applies to all store Ids
    protected static Map<String, StaticData> staticDataHM = Collections
            .synchronizedMap(new HashMap<String, StaticData>());

    // This is an arbitrary number representing a Solr select query
    protected final static int QUERY_SELECT = 1;

    // This is an arbitrary number representing a Solr term query
    protected final static int QUERY_TERM = 2;

    // Various strings used in building a query string to the Solr search server
    final protected static String START = "q=";
    /**
     * Plus signs are the form-encoded form of spaces, so AND, OR and TO decode to " AND ", " OR "
     * and " TO " on the server; they are appended after values have been URL-encoded, so they are
     * never encoded twice.
     */
    final protected static String AND = "+AND+";
    final protected static String OR = "+OR+";
    final protected static String TO = "+TO+";
    /**
     * Percent-encoded colon and round brackets, written in already-encoded form for the same
     * reason as the operators above, so field:value and grouped clauses survive inside the q
     * parameter.
     */
    final protected static String COLON = "%3A";
    final protected static String OPEN_BRACKETS = "%28";
    final protected static String CLOSE_BRACKETS = "%29";

    /**
     * Charset used for URLEncoder, for reading the HTTP reply and for turning the reply text back
     * into bytes for the XML parser; all three must agree for non-ASCII text to round-trip.
     */
    final protected static String POST_ENCODING = "UTF-8";

    /**
     * Regex character class listing the backslash and the special characters of the Lucene query
     * syntax; any character matched by it is treated as an operator by the search server unless
     * escaped.
     */
    final protected static String LUCENE_ESCAPE_CHARS = "[\\\\+\\-\\!\\(\\)\\:\\^\\[\\]\\{\\}\\\"\\&&\\||\\~\\*\\?]";

    /**
     * Compiled once and shared; a Pattern may be used from many threads, while each call to
     * escapeSearchString makes its own Matcher.
     */
    final protected static Pattern LUCENE_PATTERN = Pattern.compile(LUCENE_ESCAPE_CHARS);

    /**
     * In Java replacement syntax this is a literal backslash followed by $0, the whole match, so
     * each special character gains a leading backslash: "a+b" becomes "a\+b".
     */
    final protected static String REPLACEMENT_STRING = "\\\\$0";

    /**
     * Every instance locks this one object, so first-time loading and refreshes of the per-store
     * configuration are serialized across all stores.
     */
    protected static String mutex = "SolMgrMutex";

    /**
     * Responsible for retrieving configuration information for this module.
     * 
     * @param client
     *            Client object of a CalraVio engine
     * @throws Exception
     */
    public SolrMgr(KKEngIf client) throws Exception
    {
        // Must run before anything else, because getStoreId, getMode and the language, category,
        // manufacturer and config managers used below all depend on state that init sets up.
        super.init(client, log);

        /*
         * Perform synchronized initialization only once per store
         */
        if (staticDataHM.get(getStoreId()) == null)
        {
            // Double-checked loading: the unlocked check lets later constructions skip the lock
            // once a store is loaded, and the repeated check inside the lock stops two threads
            // that both saw null from loading the same store twice.
            synchronized (mutex)
            {
                if (staticDataHM.get(getStoreId()) == null)
                {
                    // refreshConfigs locks the same mutex again; Java monitors are re-entrant, so
                    // the thread that already holds it does not block.
                    this.refreshConfigs();
                }
            }
        }
    }

    /**
     * @param query
     * 
     * @return Returns the results from Solr
     * 
     */
    public SuggestedSearchItem[] getSuggestedSearchItems(String query, SuggestedSearchOptionsIf opt)
            throws Exception
    {
        // Fetched on every call rather than cached in the instance, so values reloaded by
        // refreshConfigs are seen by later queries; the constructor guarantees an entry exists for
        // this store.
        StaticData staticData = staticDataHM.get(getStoreId());

        boolean isPrePostFix = false;

        // Regex mode needs both settings non-null and at least one non-empty: pre "" with post
        // ".*" turns it on, while a null pre turns it off whatever post holds.
        if (staticData.getPrependRegex() != null
                && staticData.getAppendRegex() != null
                && (staticData.getPrependRegex().length() > 0 || staticData.getAppendRegex()
                        .length() > 0))
        {
            isPrePostFix = true;
        }

        // Blank input returns an empty array before any language lookup or network call.
        if (opt == null || opt.getSearchText() == null || opt.getSearchText().length() == 0)
        {
            return new SuggestedSearchItem[0];
        }

        // Ensure we have a language object

        String langCode = null;

        // A language code in the options wins; otherwise the numeric id is resolved through the
        // language manager, with -1 meaning the default language.
        if (opt.getLanguageCode() != null && opt.getLanguageCode().length() > 0)
        {
            langCode = opt.getLanguageCode();
        } else
        {
            int langId = opt.getLanguageId();

            // -1 means that no language was specified
            if (langId == -1)
            {
                langId = getLangMgr().getDefaultLanguageId();
            }

            // Retrieve the language from the language Id
            Language lang = getLangMgr().getLanguagePerId(langId);

            // Both failures throw, because without a code the per-language term field name built
            // below cannot be formed.
            if (lang == null)
            {
                throw new KKException("A language object for language id = " + langId
                        + " must exist in the database in order to search for products"
                        + " with this language id.");
            } else if (lang.getCode() == null)
            {
                throw new KKException("The language object for language id = " + langId
                        + " does not contain a code and so products with this language id" +
                        " cannot be searched for.");
            }

            langCode = lang.getCode();
        }

        // Escaping runs before URL encoding because the encoder turns spaces into "+", which is
        // itself in the escape class; the other order would backslash those plus signs.
        String escapedSearchText = escapeSearchString(opt.getSearchText());

        // Encode the query
        escapedSearchText = URLEncoder.encode(escapedSearchText, POST_ENCODING);

        // encode the post information
        int limit = opt.getLimit();
        // Only a negative limit is replaced by 10; a limit of 0 is sent to Solr unchanged.
        if (limit < 0)
        {
            limit = 10; // Default
        }

        StringBuffer buf = new StringBuffer();
        // The term field is per store and language: store "s1" with code "en" and limit 10 gives
        // "terms.fl=term_s1_en&terms.limit=10".
        buf.append("terms.fl=term_");
        buf.append(getStoreId());
        buf.append("_");
        buf.append(langCode);
        buf.append("&terms.limit=");
        buf.append(limit);
        // Regex mode wraps the text in the configured pre and post regexes and matches
        // case-insensitively, so a match can fall anywhere in a term; otherwise only terms
        // starting with the text match. The search text was URL-encoded already, so only the regex
        // parts are encoded here.
        if (isPrePostFix)
        {
            buf.append("&terms.regex=");
            buf.append(encodeQueryValue(staticData.prependRegex));
            buf.append(escapedSearchText);
            buf.append(encodeQueryValue(staticData.appendRegex));
            buf.append("&terms.regex.flag=case_insensitive");
        } else
        {
            buf.append("&terms.prefix=");
            buf.append(escapedSearchText);
        }

        // The hook gets no descriptor or search object, and it gets the language id exactly as the
        // caller passed it, which can still be -1 even though a code was resolved above.
        String beforeQuery = beforeSendQuery(query, buf.toString(), null, null, opt.getLanguageId());

        // Send the query
        String result = sendQueryToSolr(beforeQuery, QUERY_TERM);

        // An empty or missing reply gives no suggestions rather than an error.
        if (result == null || result.length() == 0)
        {
            return new SuggestedSearchItem[0];
        } else
        {
            // Splits the raw reply at each opening of an int element with a name attribute, so
            // each piece after the first starts with a term's text, followed by the closing quote
            // and its count.
            String[] lines = result.split("<int name=\"");

            // Pieces 0 to 2 are skipped: the text before the first int element, and two int
            // elements that come ahead of the term entries and are not treated as terms.
            int offset = 3;

            // At least offset + 1 pieces are needed before any term is present.
            if (lines != null && lines.length > offset)
            {
                // Sized for every piece after the offset; slot i - offset is filled only when that
                // piece splits into exactly two parts.
                SuggestedSearchItem[] ssiArray = new SuggestedSearchItem[lines.length - offset];
                int position = 0;
                for (int i = offset; i < lines.length; i++)
                {
                    // Each term is expected in the form text{productId,categoryId,manufacturerId}.
                    // For the piece red shoes{12,3,7}">4</int>, halves[0] is "red shoes" and
                    // halves[1] starts "12,3,7}". A term holding a second brace splits into three
                    // parts and is skipped.
                    String[] halves = lines[i].split("\\{");

                    if (halves != null && halves.length == 2)
                    {
                        SuggestedSearchItem ssi = new SuggestedSearchItem();
                        // Ids count only the pieces that parsed, starting at 0, so an id can
                        // differ from the item's array index when earlier pieces were skipped.
                        ssi.setId(position++);

                        if (opt.isReturnRawText())
                        {
                            ssi.setRawText(halves[0]);
                        }

                        if (opt.isReturnRichText())
                        {
                            // Regex matches can sit anywhere, so every occurrence of the text, as
                            // typed and case-sensitive, is wrapped in the tags; a term that
                            // differs only in case gets no tags.
                            if (isPrePostFix)
                            {
                                ssi.setRichText(halves[0].replace(opt.getSearchText(), opt
                                        .getStartTag()
                                        + opt.getSearchText() + opt.getEndTag()));
                            } else
                            {
                                // Prefix mode assumes the term starts with the search text: it
                                // emits the tags around the typed text and then the rest of the
                                // term. Search "sho", term "shoes", tags <b> and </b> gives
                                // "<b>sho</b>es".
                                StringBuffer richText = new StringBuffer();
                                richText.append(opt.getStartTag());
                                richText.append(opt.getSearchText());
                                richText.append(opt.getEndTag());
                                richText.append(halves[0].substring(opt.getSearchText().length()));
                                ssi.setRichText(richText.toString());
                            }
                        }

                        // Finds the first comma, the second comma and the closing brace after it.
                        // For "12,3,7}..." this gives "12", "3" and "7"; for "12,,}" only the
                        // product id is set, and ",,}" sets none.
                        int idx1 = halves[1].indexOf(',');
                        int idx2 = halves[1].indexOf(',', idx1 + 1);
                        int idx3 = halves[1].indexOf('}', idx2);

                        String productIdStr = halves[1].substring(0, idx1);
                        String categoryIdStr = halves[1].substring(idx1 + 1, idx2);
                        String manufacturerIdStr = halves[1].substring(idx2 + 1, idx3);

                        // An empty id field leaves that id at the SuggestedSearchItem default
                        // instead of failing the parse.
                        if (productIdStr.length() > 0)
                        {
                            ssi.setProductId(Integer.parseInt(productIdStr));
                        }
                        if (categoryIdStr.length() > 0)
                        {
                            ssi.setCategoryId(Integer.parseInt(categoryIdStr));
                        }
                        if (manufacturerIdStr.length() > 0)
                        {
                            ssi.setManufacturerId(Integer.parseInt(manufacturerIdStr));
                        }

                        ssiArray[i - offset] = ssi;
                    }
                }
                return ssiArray;
            } else
            {
                return new SuggestedSearchItem[0];
            }
        }
    }

    /**
     * @param query
     * 
     * @return Returns the results from Solr
     * 
     */
    public SolrProducts searchForProducts(String query, DataDescriptorIf dataDescriptor,
            ProductSearchIf prodSearch, int priceSuffix, int requestedLanguageId,
            FetchProductOptionsIf fetchProdOpts) throws Exception
    {
        // A missing search or descriptor is logged and yields an empty result without contacting
        // Solr.
        if (prodSearch == null || dataDescriptor == null)
        {
            log.warn("Could not perform SOLR search since the ProductSearch or "
                    + "DataDescriptor object were null.");
            return new SolrProducts();
        }

        // Same language resolution as for suggestions, but only by id; -1 picks the default
        // language.
        int langId = requestedLanguageId;

        // -1 means that no language was specified
        if (langId == -1)
        {
            langId = getLangMgr().getDefaultLanguageId();
        }

        // Retrieve the language from the language Id
        Language lang = getLangMgr().getLanguagePerId(langId);

        if (lang == null)
        {
            throw new KKException("A language object for language id = " + langId
                    + " must exist in the database in order to search for products"
                    + " with this language id.");
        } else if (lang.getCode() == null)
        {
            throw new KKException("The language object for language id = " + langId
                    + " does not contain a code and so products with this language id"
                    + " cannot be searched for.");
        }

        // Beginning of query string
        StringBuffer buf = new StringBuffer();
        // "q=" marks an empty query; appendAND compares the buffer length with it to tell whether
        // a clause is the first one.
        buf.append(START);

        /*
         * Free text search
         */
        if (prodSearch.getSearchText() != null)
        {
            // The text is escaped before the wildcard rule runs, so the asterisks the rule adds
            // stay active wildcards. With rule 2, "Red shoe" becomes "red shoe*"; it contains a
            // space, so it is quoted as a phrase and then URL-encoded.
            String escapedSearchText = getTextSearchString(escapeSearchString(prodSearch
                    .getSearchText()), prodSearch.getSearchTextRule());
            if (escapedSearchText.indexOf(' ') > -1)
            {
                // need to quote since searching for multiple words
                escapedSearchText = "\"" + escapedSearchText + "\"";
            }

            // Encode the query
            escapedSearchText = URLEncoder.encode(escapedSearchText, POST_ENCODING);

            // The free-text clause is always first when present, so it needs no AND. It decodes to
            // (manu:x OR model:x OR name_en:x), with desc_en added for -99.
            buf.append(OPEN_BRACKETS);
            buf.append("manu");
            buf.append(COLON);
            buf.append(escapedSearchText);
            buf.append(OR);
            buf.append("model");
            buf.append(COLON);
            buf.append(escapedSearchText);
            buf.append(OR);
            buf.append("name_" + lang.getCode() + COLON);
            buf.append(escapedSearchText);

            // -99 means search in the description as well as the name
            if (prodSearch.getWhereToSearch() == -99)
            {
                buf.append(OR);
                buf.append("desc_" + lang.getCode() + COLON);
                buf.append(escapedSearchText);
            }
            buf.append(CLOSE_BRACKETS);
        }

        /*
         * Category or categories
         */
        if (prodSearch.getCategoryIds() != null && prodSearch.getCategoryIds().length > 0)
        {
            // Each requested id and the children returned for it go into a HashMap, so overlaps
            // appear once: ids [3,5] where 3 has children [5,8] give {3,5,8}. The OR terms follow
            // HashMap iteration order, not request order.
            if (prodSearch.isSearchInSubCats())
            {
                // Use a hashmap to store the category Ids so that we don't duplicate them
                HashMap<Integer, String> catIdMap = new HashMap<Integer, String>();

                for (int i = 0; i < prodSearch.getCategoryIds().length; i++)
                {
                    int categoryId = prodSearch.getCategoryIds()[i];

                    // Add this category Id to the hash map
                    catIdMap.put(categoryId, "");

                    // Get the children of this category
                    int idArray[] = getCatMgr().getChildren(categoryId);
                    if (idArray != null && idArray.length > 0)
                    {
                        for (int j = 0; j < idArray.length; j++)
                        {
                            int childId = idArray[j];

                            // Add the child Id to the hash map
                            catIdMap.put(childId, "");
                        }
                    }
                }

                Set<Integer> keys = catIdMap.keySet();
                int numCatIds = keys.size();
                int idx = 0;
                // Load the category ids into an array of primitive integers
                int[] catIdArray = new int[numCatIds];
                for (Integer catId : keys)
                {
                    catIdArray[idx++] = catId;
                }

                // Builds (cat_id:a OR cat_id:b ...) from the de-duplicated set; the set always
                // holds at least the requested ids, so the brackets are never empty.
                appendAND(buf);
                buf.append(OPEN_BRACKETS);

                for (int i = 0; i < catIdArray.length; i++)
                {
                    if (i > 0)
                    {
                        buf.append(OR);
                    }

                    int categoryId = catIdArray[i];
                    buf.append("cat_id");
                    buf.append(COLON);
                    buf.append(categoryId);
                }
                buf.append(CLOSE_BRACKETS);

            } else
            {
                appendAND(buf);
                buf.append(OPEN_BRACKETS);

                for (int i = 0; i < prodSearch.getCategoryIds().length; i++)
                {
                    if (i > 0)
                    {
                        buf.append(OR);
                    }

                    int categoryId = prodSearch.getCategoryIds()[i];
                    buf.append("cat_id");
                    buf.append(COLON);
                    buf.append(categoryId);
                }
                buf.append(CLOSE_BRACKETS);
            }
        } else
        {
            /*
             * Single category, unless all categories are searched (-100)
             */
            if (prodSearch.getCategoryId() != -100)
            {
                // For one category the children are ORed first and the category itself is appended
                // last, which avoids a trailing OR. With no children, a plain cat_id clause is
                // written without brackets.
                if (prodSearch.isSearchInSubCats())
                {
                    int idArray[] = getCatMgr().getChildren(prodSearch.getCategoryId());
                    if (idArray != null && idArray.length > 0)
                    {
                        appendAND(buf);
                        buf.append(OPEN_BRACKETS);

                        for (int i = 0; i < idArray.length; i++)
                        {
                            int childId = idArray[i];
                            buf.append("cat_id");
                            buf.append(COLON);
                            buf.append(childId);
                            buf.append(OR);
                        }

                        buf.append("cat_id");
                        buf.append(COLON);
                        buf.append(prodSearch.getCategoryId());

                        buf.append(CLOSE_BRACKETS);
                    } else
                    {
                        appendAND(buf);
                        buf.append("cat_id");
                        buf.append(COLON);
                        buf.append(prodSearch.getCategoryId());
                    }
                } else
                {
                    appendAND(buf);
                    buf.append("cat_id");
                    buf.append(COLON);
                    buf.append(prodSearch.getCategoryId());
                }
            }
        }

        /*
         * Dates date_added from - to
         */
        if (prodSearch.getDateAddedFrom() != null || prodSearch.getDateAddedTo() != null)
        {
            // Values are epoch milliseconds. Unlike the other date ranges, a missing date_added
            // bound becomes 0 or the current time at query build, never "*".
            long from = 0;
            long to = System.currentTimeMillis();

            if (prodSearch.getDateAddedFrom() != null)
            {
                from = prodSearch.getDateAddedFrom().getTimeInMillis();
            }
            if (prodSearch.getDateAddedTo() != null)
            {
                to = prodSearch.getDateAddedTo().getTimeInMillis();
            }

            appendAND(buf);
            buf.append("date_added");
            buf.append(COLON);
            buf.append("[");
            buf.append(from);
            buf.append(TO);
            buf.append(to);
            buf.append("]");
        }
        /*
         * Dates date_available from - to
         */
        if (prodSearch.getDateAvailableFrom() != null || prodSearch.getDateAvailableTo() != null)
        {
            // A zero bound means unset and is written as "*" for an open range; a bound that falls
            // exactly on the epoch is written as "*" too.
            long from = 0;
            long to = 0;

            if (prodSearch.getDateAvailableFrom() != null)
            {
                from = prodSearch.getDateAvailableFrom().getTimeInMillis();
            }
            if (prodSearch.getDateAvailableTo() != null)
            {
                to = prodSearch.getDateAvailableTo().getTimeInMillis();
            }

            appendAND(buf);
            buf.append("date_available");
            buf.append(COLON);
            buf.append("[");
            buf.append(from == 0 ? "*" : from);
            buf.append(TO);
            buf.append(to == 0 ? "*" : to);
            buf.append("]");
        }
        /*
         * Dates date_expiry from - to
         */
        if (prodSearch.getExpiryDateFrom() != null || prodSearch.getExpiryDateTo() != null)
        {
            // Expiry date range built the same way as date_available: inclusive, epoch
            // milliseconds, "*" for a missing bound.
            long from = 0;
            long to = 0;

            if (prodSearch.getExpiryDateFrom() != null)
            {
                from = prodSearch.getExpiryDateFrom().getTimeInMillis();
            }
            if (prodSearch.getExpiryDateTo() != null)
            {
                to = prodSearch.getExpiryDateTo().getTimeInMillis();
            }

            appendAND(buf);
            buf.append("date_expiry");
            buf.append(COLON);
            buf.append("[");
            buf.append(from == 0 ? "*" : from);
            buf.append(TO);
            buf.append(to == 0 ? "*" : to);
            buf.append("]");
        }
        /*
         * Dates start_date from - to
         */
        if (prodSearch.getStartDateFrom() != null || prodSearch.getStartDateTo() != null)
        {
            // Start date range, same scheme as date_available.
            long from = 0;
            long to = 0;

            if (prodSearch.getStartDateFrom() != null)
            {
                from = prodSearch.getStartDateFrom().getTimeInMillis();
            }
            if (prodSearch.getStartDateTo() != null)
            {
                to = prodSearch.getStartDateTo().getTimeInMillis();
            }

            appendAND(buf);
            buf.append("start_date");
            buf.append(COLON);
            buf.append("[");
            buf.append(from == 0 ? "*" : from);
            buf.append(TO);
            buf.append(to == 0 ? "*" : to);
            buf.append("]");
        }
        /*
         * Dates end_date from - to
         */
        if (prodSearch.getEndDateFrom() != null || prodSearch.getEndDateTo() != null)
        {
            // End date range, same scheme as date_available.
            long from = 0;
            long to = 0;

            if (prodSearch.getEndDateFrom() != null)
            {
                from = prodSearch.getEndDateFrom().getTimeInMillis();
            }
            if (prodSearch.getEndDateTo() != null)
            {
                to = prodSearch.getEndDateTo().getTimeInMillis();
            }

            appendAND(buf);
            buf.append("end_date");
            buf.append(COLON);
            buf.append("[");
            buf.append(from == 0 ? "*" : from);
            buf.append(TO);
            buf.append(to == 0 ? "*" : to);
            buf.append("]");
        }
        /*
         * Prices
         */
        if (prodSearch.getPriceFrom() != null || prodSearch.getPriceTo() != null)
        {
            // With a catalog and external pricing the per-catalog field
            // extPrice_<catalog>_<suffix> is filtered, otherwise price<suffix>. A missing lower
            // bound becomes 0 and a missing upper bound "*": suffix 0 and from 10 gives price0:[10
            // TO *], both ends inclusive.
            if (fetchProdOpts != null && fetchProdOpts.getCatalogId() != null &&
                    fetchProdOpts.isUseExternalPrice())
            {
                appendAND(buf);
                buf.append("extPrice_" + fetchProdOpts.getCatalogId() + "_" + priceSuffix + COLON
                        + "[");
                buf.append(prodSearch.getPriceFrom() != null ? prodSearch.getPriceFrom() : 0);
                buf.append(TO);
                buf.append(prodSearch.getPriceTo() != null ? prodSearch.getPriceTo() : "*");
                buf.append("]");
            } else
            {
                appendAND(buf);
                buf.append("price" + priceSuffix + COLON + "[");
                buf.append(prodSearch.getPriceFrom() != null ? prodSearch.getPriceFrom() : 0);
                buf.append(TO);
                buf.append(prodSearch.getPriceTo() != null ? prodSearch.getPriceTo() : "*");
                buf.append("]");

            }
        }
        /*
         * Manufacturer or manufacturers
         */
        if (prodSearch.getManufacturerIds() != null && prodSearch.getManufacturerIds().length > 0)
        {
            // A manufacturer list becomes an OR group and takes precedence over the single id; the
            // single id is used only when it is not -100.
            appendAND(buf);
            buf.append(OPEN_BRACKETS);

            for (int i = 0; i < prodSearch.getManufacturerIds().length; i++)
            {
                if (i > 0)
                {
                    buf.append(OR);
                }

                int manuId = prodSearch.getManufacturerIds()[i];
                buf.append("manu_id");
                buf.append(COLON);
                buf.append(manuId);
            }

            buf.append(CLOSE_BRACKETS);
        } else if (prodSearch.getManufacturerId() != -100)
        {
            // -100 means all manufacturers are searched
            appendAND(buf);
            buf.append("manu_id");
            buf.append(COLON);
            buf.append(prodSearch.getManufacturerId());
        }
        /*
         * ratingEqual
         */
        if (prodSearch.getRatingEqual() != null)
        {
            // Exact match on the rating value as written by BigDecimal.toString.
            appendAND(buf);
            buf.append("rating");
            buf.append(COLON);
            buf.append(prodSearch.getRatingEqual());
        }
        /*
         * ratingGreaterThan
         */
        if (prodSearch.getRatingGreaterThan() != null)
        {
            appendAND(buf);
            buf.append("rating");
            buf.append(COLON);
            buf.append("[");
            // The range syntax is inclusive, so "greater than" is emulated by nudging the bound by
            // 0.0001: greater than 4 becomes [4.0001 TO *].
            buf.append(prodSearch.getRatingGreaterThan().add(new BigDecimal("0.0001")));
            buf.append(TO);
            buf.append("*]");
        }
        /*
         * ratingLessThan
         */
        if (prodSearch.getRatingLessThan() != null)
        {
            appendAND(buf);
            buf.append("rating");
            buf.append(COLON);
            buf.append("[*");
            buf.append(TO);
            // Less than 4 becomes [* TO 3.9999] by the same nudge.
            buf.append(prodSearch.getRatingLessThan().subtract(new BigDecimal("0.0001")));
            buf.append("]");
        }
        /*
         * quantityEqual
         */
        if (prodSearch.getQuantityEqual() != null)
        {
            // Quantity filters use the per-catalog field extQuantity_<catalog> only when a catalog
            // is set and external quantity is on; otherwise the plain quantity field.
            if (fetchProdOpts != null && fetchProdOpts.getCatalogId() != null
                    && fetchProdOpts.isUseExternalQuantity())
            {
                appendAND(buf);
                buf.append("extQuantity_" + fetchProdOpts.getCatalogId() + COLON);
                buf.append(prodSearch.getQuantityEqual());
            } else
            {
                appendAND(buf);
                buf.append("quantity");
                buf.append(COLON);
                buf.append(prodSearch.getQuantityEqual());
            }
        }
        /*
         * quantityGreaterThan
         */
        if (prodSearch.getQuantityGreaterThan() != null)
        {
            if (fetchProdOpts != null && fetchProdOpts.getCatalogId() != null &&
                    fetchProdOpts.isUseExternalQuantity())
            {
                appendAND(buf);
                buf.append("extQuantity_" + fetchProdOpts.getCatalogId() + COLON + "[");
                // Integer quantities make strict bounds exact: greater than 5 becomes [6 TO *].
                buf.append(prodSearch.getQuantityGreaterThan() + 1);
                buf.append(TO);
                buf.append("*]");
            } else
            {
                appendAND(buf);
                buf.append("quantity");
                buf.append(COLON);
                buf.append("[");
                buf.append(prodSearch.getQuantityGreaterThan() + 1);
                buf.append(TO);
                buf.append("*]");
            }
        }
        /*
         * quantityLessThan
         */
        if (prodSearch.getQuantityLessThan() != null)
        {
            if (fetchProdOpts != null && fetchProdOpts.getCatalogId() != null &&
                    fetchProdOpts.isUseExternalQuantity())
            {
                appendAND(buf);
                buf.append("extQuantity_" + fetchProdOpts.getCatalogId() + COLON + "[");
                buf.append("*");
                buf.append(TO);
                // Less than 5 becomes [* TO 4].
                buf.append(prodSearch.getQuantityLessThan() - 1);
                buf.append("]");
            } else
            {
                appendAND(buf);
                buf.append("quantity");
                buf.append(COLON);
                buf.append("[*");
                buf.append(TO);
                buf.append(prodSearch.getQuantityLessThan() - 1);
                buf.append("]");
            }
        }
        /*
         * orderedEqual
         */
        if (prodSearch.getOrderedEqual() != null)
        {
            // Times-ordered filters follow the quantity pattern on the single ordered field, with
            // no external variant.
            appendAND(buf);
            buf.append("ordered");
            buf.append(COLON);
            buf.append(prodSearch.getOrderedEqual());
        }
        /*
         * orderedGreaterThan
         */
        if (prodSearch.getOrderedGreaterThan() != null)
        {
            appendAND(buf);
            buf.append("ordered");
            buf.append(COLON);
            buf.append("[");
            // Greater than 5 orders becomes [6 TO *].
            buf.append(prodSearch.getOrderedGreaterThan() + 1);
            buf.append(TO);
            buf.append("*]");
        }
        /*
         * orderedLessThan
         */
        if (prodSearch.getOrderedLessThan() != null)
        {
            appendAND(buf);
            buf.append("ordered");
            buf.append(COLON);
            buf.append("[*");
            buf.append(TO);
            // Less than 5 orders becomes [* TO 4].
            buf.append(prodSearch.getOrderedLessThan() - 1);
            buf.append("]");
        }

        // Products flagged invisible are filtered out unless the descriptor asks to show them.
        if (dataDescriptor.isShowInvisible() == false)
        {
            appendAND(buf);
            buf.append("invisible");
            buf.append(COLON);
            buf.append("false");
        }

        /*
         * Custom fields
         */
        if (dataDescriptor.getCustom1() != null)
        {
            // String custom fields go through getCustomSearchString, which escapes the value and
            // applies the wildcard rule, and are then URL-encoded; the asterisks become %2A in
            // transit and are decoded back by the server.
            appendAND(buf);
            buf.append("custom_1");
            buf.append(COLON);
            buf.append(encodeQueryValue(getCustomSearchString(dataDescriptor.getCustom1(),
                    dataDescriptor.getCustom1Rule(), 1)));
        }
        if (dataDescriptor.getCustom2() != null)
        {
            appendAND(buf);
            buf.append("custom_2");
            buf.append(COLON);
            buf.append(encodeQueryValue(getCustomSearchString(dataDescriptor.getCustom2(),
                    dataDescriptor.getCustom2Rule(), 2)));
        }
        if (dataDescriptor.getCustom3() != null)
        {
            appendAND(buf);
            buf.append("custom_3");
            buf.append(COLON);
            buf.append(encodeQueryValue(getCustomSearchString(dataDescriptor.getCustom3(),
                    dataDescriptor.getCustom3Rule(), 3)));
        }
        if (dataDescriptor.getCustom4() != null)
        {
            appendAND(buf);
            buf.append("custom_4");
            buf.append(COLON);
            buf.append(encodeQueryValue(getCustomSearchString(dataDescriptor.getCustom4(),
                    dataDescriptor.getCustom4Rule(), 4)));
        }
        if (dataDescriptor.getCustom5() != null)
        {
            appendAND(buf);
            buf.append("custom_5");
            buf.append(COLON);
            buf.append(encodeQueryValue(getCustomSearchString(dataDescriptor.getCustom5(),
                    dataDescriptor.getCustom5Rule(), 5)));
        }
        if (dataDescriptor.getCustom6() != null)
        {
            appendAND(buf);
            buf.append("custom_6");
            buf.append(COLON);
            buf.append(encodeQueryValue(getCustomSearchString(dataDescriptor.getCustom6(),
                    dataDescriptor.getCustom6Rule(), 6)));
        }
        if (dataDescriptor.getCustom7() != null)
        {
            appendAND(buf);
            buf.append("custom_7");
            buf.append(COLON);
            buf.append(encodeQueryValue(getCustomSearchString(dataDescriptor.getCustom7(),
                    dataDescriptor.getCustom7Rule(), 7)));
        }
        if (dataDescriptor.getCustom8() != null)
        {
            appendAND(buf);
            buf.append("custom_8");
            buf.append(COLON);
            buf.append(encodeQueryValue(getCustomSearchString(dataDescriptor.getCustom8(),
                    dataDescriptor.getCustom8Rule(), 8)));
        }
        if (dataDescriptor.getCustom9() != null)
        {
            appendAND(buf);
            buf.append("custom_9");
            buf.append(COLON);
            buf.append(encodeQueryValue(getCustomSearchString(dataDescriptor.getCustom9(),
                    dataDescriptor.getCustom9Rule(), 9)));
        }
        if (dataDescriptor.getCustom10() != null)
        {
            appendAND(buf);
            buf.append("custom_10");
            buf.append(COLON);
            buf.append(encodeQueryValue(getCustomSearchString(dataDescriptor.getCustom10(),
                    dataDescriptor.getCustom10Rule(), 10)));
        }
        // Integer and decimal custom fields are not escaped or encoded; the value is a number or a
        // range whose TO is already in encoded form.
        if (dataDescriptor.getCustom1Int() != null)
        {
            appendAND(buf);
            buf.append("customInt_1");
            buf.append(COLON);
            buf.append(getCustomSearchString(dataDescriptor.getCustom1Int(), dataDescriptor
                    .getCustom1IntRule(), 1));
        }
        if (dataDescriptor.getCustom2Int() != null)
        {
            appendAND(buf);
            buf.append("customInt_2");
            buf.append(COLON);
            buf.append(getCustomSearchString(dataDescriptor.getCustom2Int(), dataDescriptor
                    .getCustom2IntRule(), 2));
        }
        if (dataDescriptor.getCustom1Dec() != null)
        {
            appendAND(buf);
            buf.append("customDec_1");
            buf.append(COLON);
            buf.append(getCustomSearchString(dataDescriptor.getCustom1Dec(), dataDescriptor
                    .getCustom1DecRule(), 1));
        }
        if (dataDescriptor.getCustom2Dec() != null)
        {
            appendAND(buf);
            buf.append("customDec_2");
            buf.append(COLON);
            buf.append(getCustomSearchString(dataDescriptor.getCustom2Dec(), dataDescriptor
                    .getCustom2DecRule(), 2));
        }

        // Status must always be true
        appendAND(buf);
        buf.append("status");
        buf.append(COLON);
        buf.append("true");

        /*
         * Facets
         */
        if (prodSearch.isReturnCustomFacets() && prodSearch.getTagGroups() != null
                && prodSearch.getTagGroups().length > 0)
        {
            // Within each tag group a single facet constraint takes precedence over the constraint
            // array, and groups whose facet number is not positive add no filter. Array values are
            // ORed inside brackets.
            for (int i = 0; i < prodSearch.getTagGroups().length; i++)
            {
                TagGroupIf tagGroup = prodSearch.getTagGroups()[i];

                if (tagGroup.getFacetNumber() > 0 && tagGroup.getFacetConstraint() != null
                        && tagGroup.getFacetConstraint().length() > 0)
                {
                    appendAND(buf);
                    buf.append("facet_" + tagGroup.getFacetNumber() + COLON);
                    buf.append(encodeQueryValue(escapeSearchString(tagGroup.getFacetConstraint())));
                } else if (tagGroup.getFacetNumber() > 0
                        && tagGroup.getFacetConstraints() != null
                        && tagGroup.getFacetConstraints().length > 0)
                {
                    appendAND(buf);
                    buf.append(OPEN_BRACKETS);
                    for (int j = 0; j < tagGroup.getFacetConstraints().length; j++)
                    {
                        if (j > 0)
                        {
                            buf.append(OR);
                        }
                        String constraint = tagGroup.getFacetConstraints()[j];
                        buf.append("facet_" + tagGroup.getFacetNumber() + COLON);
                        buf.append(encodeQueryValue(escapeSearchString(constraint)));
                    }
                    buf.append(CLOSE_BRACKETS);
                }
            }
        }

        /*
         * Store id (mode 0 is single store, mode 2 is multi-store)
         */
        if (getMode() != 0)
        {
            // Modes other than 0 and 2 always restrict to the current store. Mode 2 restricts only
            // when not searching all stores: to the listed stores, or else to the current one.
            // Listed ids are escaped and encoded, while the current store id is appended as is.
            if (getMode() == 2)
            {
                if (!prodSearch.isSearchAllStores())
                {
                    if (prodSearch.getStoresToSearch() != null
                            && prodSearch.getStoresToSearch().length > 0)
                    {
                        appendAND(buf);
                        buf.append(OPEN_BRACKETS);
                        for (int i = 0; i < prodSearch.getStoresToSearch().length; i++)
                        {
                            if (i > 0)
                            {
                                buf.append(OR);
                            }
                            String storeId = prodSearch.getStoresToSearch()[i];
                            buf.append("store_id");
                            buf.append(COLON);
                            buf.append(encodeQueryValue(escapeSearchString(storeId)));
                        }
                        buf.append(CLOSE_BRACKETS);
                    } else
                    {
                        appendAND(buf);
                        buf.append("store_id");
                        buf.append(COLON);
                        buf.append(getStoreId());
                    }
                }
            } else
            {
                appendAND(buf);
                buf.append("store_id");
                buf.append(COLON);
                buf.append(getStoreId());
            }
        }

        /*
         * Return the product id
         */
        buf.append("&fl=id");

        // Offset and limit
        buf.append("&start=");
        // Offset and limit are passed straight through as Solr's start and rows paging parameters.
        buf.append(dataDescriptor.getOffset());
        buf.append("&rows=");
        buf.append(dataDescriptor.getLimit());

        // Determine whether to use snippets
        if (prodSearch.getSnippetOptions() != null && prodSearch.getSnippetOptions().isEnableSnippets())
        {
            // Highlighting runs on the description field of the resolved language; processSnippets
            // later reads the highlighting list this produces.
            buf.append("&hl=true&hl.fl=desc_" + lang.getCode());

            // The number of snippets to return and fragment size
            buf.append("&hl.snippets="
                    + prodSearch.getSnippetOptions().getNumberOfSnippets());
            buf.append("&hl.fragsize="
                    + prodSearch.getSnippetOptions().getSnippetSizeInChars());

            // The pre and post highlight strings
            buf.append("&hl.simple.pre="
                    + encodeQueryValue(prodSearch.getSnippetOptions().getPreKeywordHighlight()));
            buf.append("&hl.simple.post="
                    + encodeQueryValue(prodSearch.getSnippetOptions().getPostKeywordHighlight()));

        }

        /*
         * Order by
         */
        String order = null;
        // Pass 0 writes the primary sort and "&sort="; pass 1 adds the secondary sort after a
        // comma, or after "&sort=" when there is no primary order.
        for (int i = 0; i < 2; i++)
        {
            if (i == 0)
            {
                order = dataDescriptor.getOrderBy();
                if (order != null)
                {
                    buf.append("&sort=");
                }
            } else
            {
                order = dataDescriptor.getOrderBy_1();
                if (order != null)
                {
                    buf.append(dataDescriptor.getOrderBy() != null ? "," : "&sort=");
                }
            }

            if (order == null)
            {
                continue;
            }
            // Each known constant maps to a Solr field and direction. The unsuffixed DATE_ADDED
            // and TIMES_ORDERED sort descending and MANUFACTURER ascending. PRICE_ASCENDING
            // followed by NAME_ASCENDING, with suffix 0 and code en, gives
            // "&sort=price0+asc,nameSort_en+asc".
            if (order.equals("ORDER_BY_NAME_ASCENDING"))
            {
                buf.append("nameSort_" + lang.getCode() + "+asc");
            } else if (order.equals("ORDER_BY_NAME_DESCENDING"))
            {
                buf.append("nameSort_" + lang.getCode() + "+desc");
            } else if (order.equals("ORDER_BY_PRICE_ASCENDING"))
            {
                buf.append("price" + priceSuffix + "+asc");
            } else if (order.equals("ORDER_BY_PRICE_DESCENDING"))
            {
                buf.append("price" + priceSuffix + "+desc");
            } else if (order.equals("ORDER_BY_DATE_ADDED"))
            {
                buf.append("date_added+desc");
            } else if (order.equals("ORDER_BY_DATE_ADDED_ASCENDING"))
            {
                buf.append("date_added+asc");
            } else if (order.equals("ORDER_BY_DATE_ADDED_DESCENDING"))
            {
                buf.append("date_added+desc");
            } else if (order.equals("ORDER_BY_ID"))
            {
                buf.append("id+asc");
            } else if (order.equals("ORDER_BY_MANUFACTURER"))
            {
                buf.append("manu+asc");
            } else if (order.equals("ORDER_BY_MANUFACTURER_ASCENDING"))
            {
                buf.append("manu+asc");
            } else if (order.equals("ORDER_BY_MANUFACTURER_DESCENDING"))
            {
                buf.append("manu+desc");
            } else if (order.equals("ORDER_BY_TIMES_ORDERED"))
            {
                buf.append("ordered+desc");
            } else if (order.equals("ORDER_BY_TIMES_ORDERED_ASCENDING"))
            {
                buf.append("ordered+asc");
            } else if (order.equals("ORDER_BY_TIMES_ORDERED_DESCENDING"))
            {
                buf.append("ordered+desc");
            } else if (order.equals("ORDER_BY_CUSTOM1_ASCENDING"))
            {
                buf.append("customSort_1+asc");
            } else if (order.equals("ORDER_BY_CUSTOM1_DESCENDING"))
            {
                buf.append("customSort_1+desc");
            } else if (order.equals("ORDER_BY_CUSTOM2_ASCENDING"))
            {
                buf.append("customSort_2+asc");
            } else if (order.equals("ORDER_BY_CUSTOM2_DESCENDING"))
            {
                buf.append("customSort_2+desc");
            } else if (order.equals("ORDER_BY_CUSTOM3_ASCENDING"))
            {
                buf.append("customSort_3+asc");
            } else if (order.equals("ORDER_BY_CUSTOM3_DESCENDING"))
            {
                buf.append("customSort_3+desc");
            } else if (order.equals("ORDER_BY_CUSTOM4_ASCENDING"))
            {
                buf.append("customSort_4+asc");
            } else if (order.equals("ORDER_BY_CUSTOM4_DESCENDING"))
            {
                buf.append("customSort_4+desc");
            } else if (order.equals("ORDER_BY_CUSTOM5_ASCENDING"))
            {
                buf.append("customSort_5+asc");
            } else if (order.equals("ORDER_BY_CUSTOM5_DESCENDING"))
            {
                buf.append("customSort_5+desc");
            } else if (order.equals("ORDER_BY_CUSTOM6_ASCENDING"))
            {
                buf.append("customSort_6+asc");
            } else if (order.equals("ORDER_BY_CUSTOM6_DESCENDING"))
            {
                buf.append("customSort_6+desc");
            } else if (order.equals("ORDER_BY_CUSTOM7_ASCENDING"))
            {
                buf.append("customSort_7+asc");
            } else if (order.equals("ORDER_BY_CUSTOM7_DESCENDING"))
            {
                buf.append("customSort_7+desc");
            } else if (order.equals("ORDER_BY_CUSTOM8_ASCENDING"))
            {
                buf.append("customSort_8+asc");
            } else if (order.equals("ORDER_BY_CUSTOM8_DESCENDING"))
            {
                buf.append("customSort_8+desc");
            } else if (order.equals("ORDER_BY_CUSTOM9_ASCENDING"))
            {
                buf.append("customSort_9+asc");
            } else if (order.equals("ORDER_BY_CUSTOM9_DESCENDING"))
            {
                buf.append("customSort_9+desc");
            } else if (order.equals("ORDER_BY_CUSTOM10_ASCENDING"))
            {
                buf.append("customSort_10+asc");
            } else if (order.equals("ORDER_BY_CUSTOM10_DESCENDING"))
            {
                buf.append("customSort_10+desc");
            } else if (order.equals("ORDER_BY_CUSTOM1INT_ASCENDING"))
            {
                buf.append("customInt_1+asc");
            } else if (order.equals("ORDER_BY_CUSTOM1INT_DESCENDING"))
            {
                buf.append("customInt_1+desc");
            } else if (order.equals("ORDER_BY_CUSTOM2INT_ASCENDING"))
            {
                buf.append("customInt_2+asc");
            } else if (order.equals("ORDER_BY_CUSTOM2INT_DESCENDING"))
            {
                buf.append("customInt_2+desc");
            } else if (order.equals("ORDER_BY_CUSTOM1DEC_ASCENDING"))
            {
                buf.append("customDec_1+asc");
            } else if (order.equals("ORDER_BY_CUSTOM1DEC_DESCENDING"))
            {
                buf.append("customDec_1+desc");
            } else if (order.equals("ORDER_BY_CUSTOM2DEC_ASCENDING"))
            {
                buf.append("customDec_2+asc");
            } else if (order.equals("ORDER_BY_CUSTOM2DEC_DESCENDING"))
            {
                buf.append("customDec_2+desc");
            } else if (order.equals("ORDER_BY_RATING_ASCENDING"))
            {
                buf.append("rating+asc");
            } else if (order.equals("ORDER_BY_RATING_DESCENDING"))
            {
                buf.append("rating+desc");
            }
        }

        // Determine whether to return facets
        boolean requestedFacets = false;
        // The facet header is written once; requestedFacets records this so the custom and price
        // facet blocks below do not repeat it. mincount=1 drops zero-count values and results are
        // ordered by count.
        if (prodSearch.isReturnManufacturerFacets() || prodSearch.isReturnCategoryFacets())
        {
            buf.append("&facet=true&facet.mincount=1&facet.sort=count");
            requestedFacets = true;
        }

        if (prodSearch.isReturnManufacturerFacets())
        {
            buf.append("&facet.field=manu_id");
        }

        if (prodSearch.isReturnCategoryFacets())
        {
            buf.append("&facet.field=cat_id");
        }

        if (prodSearch.isReturnCustomFacets() && prodSearch.getTagGroups() != null
                && prodSearch.getTagGroups().length > 0)
        {
            for (int i = 0; i < prodSearch.getTagGroups().length; i++)
            {
                TagGroupIf tagGroup = prodSearch.getTagGroups()[i];

                // A facet field is requested for every tag group with a positive number, including
                // groups already constrained above, so counts come back for them too.
                if (tagGroup.getFacetNumber() > 0)
                {
                    if (requestedFacets == false)
                    {
                        buf.append("&facet=true&facet.mincount=1&facet.sort=count");
                        requestedFacets = true;
                    }
                    buf.append("&facet.field=facet_" + tagGroup.getFacetNumber());
                }
            }
        }

        // Determine whether to return price facets
        if (prodSearch.getPriceFacetOptions() != null)
        {
            // Generate the initial part of the query if this is the first facet requested
            if (requestedFacets == false)
            {
                buf.append("&facet=true&facet.mincount=1&facet.sort=count");
                requestedFacets = true;
            }

            // Same choice of price field as the price filter, so ranges and filter refer to the
            // same values.
            String priceVar;

            if (fetchProdOpts != null && fetchProdOpts.getCatalogId() != null &&
                    fetchProdOpts.isUseExternalPrice())
            {
                priceVar = "extPrice_" + fetchProdOpts.getCatalogId() + "_" + priceSuffix;
            } else
            {
                priceVar = "price" + priceSuffix;
            }

            // Establish the Start Price
            String startPriceStr;

            // Determine how many decimal places we should round to
            int roundToPlaces = prodSearch.getPriceFacetOptions().getScale();

            // Missing start, end and size are replaced by 0, 10000 and 50 and written back into
            // the caller's options, which processPriceFacets later reads when building the ranges.
            // Given values are rounded half-up to the scale: scale 2 turns 9.995 into "10.00".
            if (prodSearch.getPriceFacetOptions().getStartPrice() == null)
            {
                log.info("Price Facet start price is set to Null. Default of 0 will be used.");
                prodSearch.getPriceFacetOptions().setStartPrice(new BigDecimal("0"));
                startPriceStr = "0";
            } else
            {
                startPriceStr = prodSearch.getPriceFacetOptions().getStartPrice().setScale(
                        roundToPlaces, BigDecimal.ROUND_HALF_UP).toString();
            }

            // Establish the End Price
            String endPriceStr;
            if (prodSearch.getPriceFacetOptions().getEndPrice() == null)
            {
                log.info("Price Facet end price is set to Null. Default of 10000 will be used.");
                prodSearch.getPriceFacetOptions().setEndPrice(new BigDecimal("10000"));
                endPriceStr = "10000";
            } else
            {
                endPriceStr = prodSearch.getPriceFacetOptions().getEndPrice().setScale(
                        roundToPlaces, BigDecimal.ROUND_HALF_UP).toString();
            }

            // Establish the facet size
            String sizeStr;
            if (prodSearch.getPriceFacetOptions().getFacetSize() == null)
            {
                log.info("Price Facet size is set to Null. Default of 50 will be used.");
                prodSearch.getPriceFacetOptions().setFacetSize(new BigDecimal("50"));
                sizeStr = "50";
            } else
            {
                sizeStr = prodSearch.getPriceFacetOptions().getFacetSize().setScale(roundToPlaces,
                        BigDecimal.ROUND_HALF_UP).toString();
            }

            // Requests range buckets on the price field: start 0, end 100 and gap 25 give buckets
            // starting at 0, 25, 50 and 75, each reported under its lower bound.
            buf.append("&facet.range=");
            buf.append(priceVar);

            // The lower end of the range
            buf.append("&f." + priceVar + ".facet.range.start=");
            buf.append(startPriceStr);

            // The upper end of the range
            buf.append("&f." + priceVar + ".facet.range.end=");
            buf.append(endPriceStr);

            // The initial size of the range
            buf.append("&f." + priceVar + ".facet.range.gap=");
            buf.append(sizeStr);
        }

        // Add the stats
        buf.append("&stats=true");
        // Stats on the price field are always requested; processStats reads only their min and
        // max.
        buf.append("&stats.field=");
        if (fetchProdOpts != null && fetchProdOpts.getCatalogId() != null &&
                fetchProdOpts.isUseExternalPrice())
        {
            buf.append("extPrice_" + fetchProdOpts.getCatalogId() + "_" + priceSuffix);
        } else
        {
            buf.append("price" + priceSuffix);
        }

        // The hook sees the complete query string and the resolved language id, and whatever it
        // returns is what gets sent.
        String beforeQuery = beforeSendQuery(query, buf.toString(), dataDescriptor, prodSearch,
                langId);

        // Send the query
        String result = sendQueryToSolr(beforeQuery, QUERY_SELECT);

        // Only a null reply short-circuits to an empty result; any other reply is handed to the
        // XML parser.
        if (result != null)
        {
            return parseReply(result, prodSearch, langId);
        } else
        {
            return new SolrProducts();
        }
    }

    /**
     * Parse the XML reply from the Solr search engine
     * 
     * @param reply
     * @param prodSearch
     * @param languageId
     * @return the products found by Solr
     * @throws Exception
     */
    protected SolrProducts parseReply(String reply, ProductSearchIf prodSearch, int languageId)
            throws Exception
    {
        // The reply text is turned back into UTF-8 bytes and parsed into a DOM tree, which
        // traverse walks to fill a fresh SolrProducts.
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations so that no external entities are resolved
        docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // Parse the reply
        ByteArrayInputStream is = new ByteArrayInputStream(reply.getBytes(POST_ENCODING));
        Document solrReply = docBuilder.parse(new InputSource(is));

        // Construct the SolrProducts object
        SolrProducts solrProds = new SolrProducts();

        // Traverse the XML
        this.traverse(solrReply, solrProds, prodSearch, languageId);

        return solrProds;
    }

    /*
     * Recurse through the XML to collect the data
     */
    protected void traverse(Node node, SolrProducts solrProds, ProductSearchIf prodSearch,
            int languageId) throws Exception
    {
        // Depth-first walk: an element goes to processNode before its children are visited, so a
        // handler runs on a matching element and the walk then still descends into that element's
        // subtree.
        switch (node.getNodeType())
        {
            case Node.DOCUMENT_NODE:
                this.processChildren(node.getChildNodes(), solrProds, prodSearch, languageId);
                break;

            case Node.ELEMENT_NODE:
                // Store any attributes
                this.processNode(node, solrProds, prodSearch, languageId);

                // Traverse the child nodes
                this.processChildren(node.getChildNodes(), solrProds, prodSearch, languageId);
                break;

            // Non-blank text also goes to processNode, but text nodes are named "#text", so none
            // of its element tests can match them.
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                String text = node.getNodeValue();

                if (!text.trim().equals(""))
                {
                    processNode(node, solrProds, prodSearch, languageId);
                }
                break;
        }
    }

    /*
     * Process the child nodes
     */
    protected void processChildren(NodeList children, SolrProducts solrProds,
            ProductSearchIf prodSearch, int languageId) throws Exception
    {
        if (children.getLength() == 0)
        {
            return;
        }

        for (int i = 0; i < children.getLength(); i++)
        {
            traverse(children.item(i), solrProds, prodSearch, languageId);
        }
    }

    /*
     * Process the node
     */
    protected void processNode(Node node, SolrProducts solrProds, ProductSearchIf prodSearch,
            int languageId) throws Exception
    {
        // Dispatch is by element name plus a case-insensitive name attribute; elements that match
        // no branch are only walked through.
        if (node.getNodeName().equals("result") && isAttr(node, "name", "response"))
        {
            this.processProducts(node, solrProds);
        } else if (node.getNodeName().equals("lst") && isAttr(node, "name", "facet_fields"))
        {
            this.processFacets(node, solrProds, prodSearch, languageId);
        } else if (node.getNodeName().equals("lst") && isAttr(node, "name", "facet_ranges"))
        {
            this.processPriceFacets(node, solrProds, prodSearch);
        } else if (node.getNodeName().equals("lst") && isAttr(node, "name", "stats_fields"))
        {
            this.processStats(node, solrProds);
        } else if (node.getNodeName().equals("lst") && isAttr(node, "name", "highlighting"))
        {
            this.processSnippets(node, solrProds);
        }

    }

    /*
     * Process products
     */
    protected void processProducts(Node node, SolrProducts solrProds)
    {
        // A missing or non-numeric numFound is logged and leaves the total unset; Integer.parseInt
        // throws NumberFormatException for null as well.
        String numFoundStr = getAttr(node, "numFound");
        try
        {
            solrProds.setTotalNumProducts(Integer.parseInt(numFoundStr));
        } catch (NumberFormatException e)
        {
            log.warn("Invalid NumFound = " + numFoundStr);
        }

        // Store the ids of the returned products
        NodeList children = node.getChildNodes();

        // Should be docs
        if (children != null && children.getLength() > 0)
        {
            ArrayList<Integer> prodIds = new ArrayList<Integer>();

            for (int i = 0; i < children.getLength(); i++)
            {
                Node child = children.item(i);
                // The query asks only for the id field, so the first int child of each doc element
                // is taken as the product id, in reply order.
                if (child.getNodeName().equalsIgnoreCase("doc"))
                {
                    // Get the data for the doc
                    NameNumber[] list = getChildIntData(child);
                    if (list != null && list.length > 0)
                    {
                        // Add it to the prodIds
                        prodIds.add(list[0].getNumber());
                    }
                }
            }
            // Ids are stored only when at least one doc was read; otherwise productIds keeps its
            // SolrProducts default.
            if (prodIds.size() > 0)
            {
                solrProds.setProductIds(prodIds);
            }
        }
    }

    /*
     * Process snippets
     */
    protected void processSnippets(Node node, SolrProducts solrProds)
    {
        // Store the snippets for each product
        NodeList children = node.getChildNodes();

        if (children != null && children.getLength() > 0)
        {
            // Create a hashmap so that we can store the snippets by product id
            HashMap<Integer, String[]> prodSnippetMap = new HashMap<Integer, String[]>();

            for (int i = 0; i < children.getLength(); i++)
            {
                Node child = children.item(i);
                if (child.getNodeName().equalsIgnoreCase("lst"))
                {
                    // Each highlighting entry is named by the document key; the text before the
                    // first underscore is the product id, so "12_en" and "12" both give 12.
                    String name = getAttr(child, "name");
                    String[] strArray = name.split("_");
                    String productIdStr = strArray[0];

                    // Only the first child is examined, and it must be an arr whose children each
                    // hold one snippet text.
                    Node grandChild = child.getFirstChild();

                    if (grandChild != null && grandChild.getNodeName().equalsIgnoreCase("arr"))
                    {
                        NodeList snippets = grandChild.getChildNodes();
                        if (snippets != null && snippets.getLength() > 0)
                        {
                            String[] snippetArray = new String[snippets.getLength()];

                            for (int j = 0; j < snippets.getLength(); j++)
                            {
                                snippetArray[j] = snippets.item(j).getTextContent();
                            }

                            try
                            {
                                prodSnippetMap.put(Integer.parseInt(productIdStr), snippetArray);

                                // The map is attached on the first successful entry; later entries
                                // go into the same map object, so they show up through the same
                                // reference.
                                if (solrProds.getSnippetMap() == null)
                                {
                                    solrProds.setSnippetMap(prodSnippetMap);
                                }
                            } catch (NumberFormatException e)
                            {
                                log.warn("Expected an integer for the snippet product id but found : "
                                        + productIdStr);
                            }
                        }
                    }
                } else
                {
                    // Non-lst children are logged and skipped rather than failing the parse.
                    log.warn("Was expecting a lst node but found " + child.getNodeName());
                }
            }
        }
    }

    /*
     * Process manufacturer, category and custom facets
     */
    protected void processFacets(Node node, SolrProducts solrProds, ProductSearchIf prodSearch,
            int languageId) throws Exception
    {
        // Get the facets
        NodeList children = node.getChildNodes();

        // Each child of facet_fields is a list named after its field; entries are named by the
        // field value and hold that value's count.
        if (children != null && children.getLength() > 0)
        {
            ArrayList<KKFacet> customFacets = new ArrayList<KKFacet>();

            for (int i = 0; i < children.getLength(); i++)
            {
                Node child = children.item(i);
                String name = getAttr(child, "name");

                if (name == null)
                {
                    continue;
                }

                // Manufacturer facet: entry names are ids and numbers are counts. All ids are
                // fetched in one call and each returned manufacturer gets its count by id; ids
                // that fetch nothing are dropped.
                if (name.equalsIgnoreCase("manu_id"))
                {
                    // Get the data for manufacturer id
                    NameNumber[] list = getChildIntData(child);
                    if (list != null && list.length > 0)
                    {
                        ArrayList<Integer> ids = new ArrayList<Integer>();
                        HashMap<Integer, Integer> facetValues = new HashMap<Integer, Integer>();

                        // Collect a list of manufacturer ids in the facets and a map of the
                        // facet values
                        for (int j = 0; j < list.length; j++)
                        {
                            NameNumberIf nn = list[j];
                            int id = Integer.parseInt(nn.getName());
                            ids.add(id);
                            facetValues.put(id, nn.getNumber());
                        }

                        // Retrieve the manufacturers
                        Manufacturer[] manufacturers = getManuMgr().getManufacturersFromIds(ids);

                        // Add the counts
                        if (manufacturers != null)
                        {
                            for (int m = 0; m < manufacturers.length; m++)
                            {
                                Manufacturer manu = manufacturers[m];

                                Integer count = facetValues.get(manu.getId());

                                if (count != null)
                                {
                                    manu.setNumberOfProducts(count);
                                }
                            }
                        }

                        // Store the manufacturers
                        solrProds.setManufacturerFacets(manufacturers);
                    }
                } else if (name.equalsIgnoreCase("cat_id"))
                {
                    // Get the data for category id
                    NameNumber[] list = getChildIntData(child);
                    if (list != null && list.length > 0)
                    {
                        ArrayList<Integer> ids = new ArrayList<Integer>();
                        HashMap<Integer, Integer> facetValues = new HashMap<Integer, Integer>();

                        // Collect a list of category ids in the facets and a map of the
                        // facet values
                        for (int j = 0; j < list.length; j++)
                        {
                            NameNumberIf nn = list[j];
                            int id = Integer.parseInt(nn.getName());
                            ids.add(id);
                            facetValues.put(id, nn.getNumber());
                        }

                        // Retrieve the categories
                        Category[] categories = getCatMgr().getCategoriesFromIds(ids, languageId);

                        // Add the counts
                        if (categories != null)
                        {
                            for (int m = 0; m < categories.length; m++)
                            {
                                Category cat = categories[m];

                                Integer count = facetValues.get(cat.getId());

                                if (count != null)
                                {
                                    cat.setNumberOfProducts(count);
                                }
                            }
                        }

                        // Store the categories
                        solrProds.setCategoryFacets(categories);
                    }
                } else
                {
                    // Any other field is treated as a custom facet named facet_N: N, the part
                    // after the first underscore, becomes the facet number, and its name comes
                    // from the tag group with that number.
                    HashMap<Integer, String> nameMap = new HashMap<Integer, String>();
                    if (prodSearch.getTagGroups() != null)
                    {
                        // Create a map of names and facet numbers
                        for (int j = 0; j < prodSearch.getTagGroups().length; j++)
                        {
                            TagGroupIf tagGroup = prodSearch.getTagGroups()[j];
                            nameMap.put(tagGroup.getFacetNumber(), tagGroup.getName());
                        }
                    }

                    KKFacet facet = new KKFacet();
                    customFacets.add(facet);

                    try
                    {
                        String[] strs = name.split("_");
                        name = strs[1];
                        int number = Integer.parseInt(name);
                        facet.setNumber(number);
                        facet.setName(nameMap.get(number));
                    } catch (NumberFormatException e)
                    {
                        log.warn("Received invalid facet name : " + name);
                    }

                    facet.setValues(getChildIntData(child));

                    // customFacets accumulates across this loop, and after each custom field the
                    // whole ordered array is rebuilt and replaces the previous one, so the last
                    // rebuild holds every custom facet seen. For duplicate numbers the later facet
                    // wins.
                    HashMap<Integer, KKFacet> map = new HashMap<Integer, KKFacet>();
                    for (KKFacet customFacet : customFacets)
                    {
                        map.put(customFacet.getNumber(), customFacet);
                    }

                    // Now build an array of facets in the order that they were requested
                    KKFacet[] facets = new KKFacet[prodSearch.getTagGroups().length];

                    // The output follows the tag group order of the request; groups with no
                    // returned field get an empty facet carrying their name and number.
                    for (int j = 0; j < prodSearch.getTagGroups().length; j++)
                    {
                        TagGroupIf tagGroup = prodSearch.getTagGroups()[j];
                        KKFacet foundFacet = map.get(tagGroup.getFacetNumber());

                        if (foundFacet == null)
                        {
                            // Create it so that the user knows it was empty
                            KKFacet emptyFacet = new KKFacet();
                            emptyFacet.setName(tagGroup.getName());
                            emptyFacet.setNumber(tagGroup.getFacetNumber());
                            facets[j] = emptyFacet;
                        } else
                        {
                            facets[j] = foundFacet;
                        }
                    }

                    solrProds.setCustomFacets(facets);
                }
            }
        }
    }

    /**
     * Process price facets
     * 
     * @param node
     * @param solrProds
     * @throws Exception
     */
    protected void processPriceFacets(Node node, SolrProducts solrProds, ProductSearchIf prodSearch)
            throws Exception
    {
        // Without price facet options no ranges were requested, so there is nothing to read.
        if (prodSearch.getPriceFacetOptions() == null)
        {
            return;
        }

        // Determine how many decimal places we should round to
        int roundToPlaces = prodSearch.getPriceFacetOptions().getScale();

        // Get the first child
        Node firstChild = node.getFirstChild();

        if (firstChild == null)
        {
            return;
        }

        NodeList children = firstChild.getChildNodes();

        if (children != null && children.getLength() > 0)
        {
            for (int i = 0; i < children.getLength(); i++)
            {
                Node child = children.item(i);

                // Look for the counts
                if (child.getNodeName().equalsIgnoreCase("lst")
                        && isAttr(child, "name", "counts"))
                {
                    NameNumber[] list = getChildIntData(child);
                    if (list != null && list.length > 0)
                    {
                        // Build the list of price facets
                        ArrayList<KKPriceFacet> priceFacetList = new ArrayList<KKPriceFacet>();

                        // The start price and size of the facets
                        BigDecimal startPriceLimit = prodSearch.getPriceFacetOptions().
                                getStartPrice().setScale(roundToPlaces, BigDecimal.ROUND_HALF_UP);

                        BigDecimal priceFacetSize = prodSearch.getPriceFacetOptions().
                                getFacetSize().setScale(roundToPlaces, BigDecimal.ROUND_HALF_UP);

                        for (int j = 0; j < list.length; j++)
                        {
                            // mincount=1 omits empty buckets, so this mode fills the gaps. With
                            // start 0, size 50 and buckets 0 (3 products) and 100 (2), the result
                            // is [0,50] with 3, then [50,100] with 0, then [100,150] with 2.
                            if (prodSearch.getPriceFacetOptions().isCreateEmptyFacets())
                            {
                                NameNumberIf nameNum = list[j];

                                BigDecimal currentPrice = getDec(nameNum.getName(),
                                        roundToPlaces);

                                int numProds = nameNum.getNumber();

                                // BigDecimal.compareTo returns 1 only when the bucket lies above
                                // the running limit; each pass adds one zero-count facet and moves
                                // the limit up by one gap.
                                while (currentPrice.compareTo(startPriceLimit) == 1)
                                {
                                    // We want to create an empty facet
                                    KKPriceFacet priceFacet = new KKPriceFacet();
                                    priceFacet.setLowerLimit(getDec(startPriceLimit, roundToPlaces));
                                    startPriceLimit = startPriceLimit.add(priceFacetSize);
                                    priceFacet.setUpperLimit(getDec(startPriceLimit, roundToPlaces));
                                    priceFacet.setNumProds(0);
                                    priceFacetList.add(priceFacet);
                                }

                                // We want to create a facet
                                KKPriceFacet priceFacet = new KKPriceFacet();
                                priceFacet.setLowerLimit(currentPrice);
                                startPriceLimit = startPriceLimit.add(priceFacetSize);
                                priceFacet.setUpperLimit(getDec(startPriceLimit, roundToPlaces));
                                priceFacet.setNumProds(numProds);
                                priceFacetList.add(priceFacet);

                            } else
                            {
                                // Without empty facets, a facet's upper limit is the next returned
                                // bucket's lower bound, so it may span omitted empty buckets; the
                                // last one gets lower + size. The example above gives [0,100] with
                                // 3 and [100,150] with 2.
                                NameNumberIf nameNum = list[j];
                                KKPriceFacet priceFacet = new KKPriceFacet();
                                priceFacet.setLowerLimit(getDec(nameNum.getName(), roundToPlaces));
                                priceFacet.setNumProds(nameNum.getNumber());

                                // Get the name of the next item in the list
                                if (list.length > (j + 1))
                                {
                                    priceFacet.setUpperLimit(getDec(list[j + 1].getName(),
                                            roundToPlaces));
                                } else
                                {
                                    priceFacet.setUpperLimit(priceFacet.getLowerLimit().add(
                                            priceFacetSize));
                                }

                                priceFacetList.add(priceFacet);
                            }
                        }

                        if (priceFacetList.size() > 0)
                        {
                            // Convert the array list into an array
                            KKPriceFacet[] priceFacetArray = priceFacetList
                                    .toArray(new KKPriceFacet[priceFacetList.size()]);

                            solrProds.setPriceFacets(priceFacetArray);
                        }
                    }
                }
            }
        }
    }

    /*
     * Creates a BigDecimal rounded to a number of decimal places
     */
    protected BigDecimal getDec(String str, int decPlaces)
    {
        // Parses the text and rounds half-up to the given scale: "12.345" at 2 places becomes
        // 12.35.
        return new BigDecimal(str).setScale(decPlaces, BigDecimal.ROUND_HALF_UP);
    }

    protected BigDecimal getDec(BigDecimal bd, int decPlaces)
    {
        // Builds a new BigDecimal from the value's text and rounds it, so the caller's object is
        // never reused as the facet limit.
        return new BigDecimal(bd.toString()).setScale(decPlaces, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Process stats
     * 
     * @param node
     * @param solrProds
     */
    protected void processStats(Node node, SolrProducts solrProds)
    {
        // We expect a lst node
        NodeList fields = node.getChildNodes();

        // Only the first field under stats_fields is read, since one stats field is requested. Its
        // min and max doubles are taken, and the scan stops once both have been counted.
        if (fields != null && fields.getLength() > 0)
        {
            int count = 0;

            // Get the doubles for the min and max values for the price
            NodeList priceStats = fields.item(0).getChildNodes();

            for (int i = 0; i < priceStats.getLength(); i++)
            {
                if (count >= 2)
                {
                    break;
                }

                Node child = priceStats.item(i);
                if (child.getNodeName().equalsIgnoreCase("double"))
                {
                    if (isAttr(child, "name", "min"))
                    {
                        count++;
                        String min = child.getTextContent();

                        try
                        {
                            solrProds.setMinPrice(new BigDecimal(min));
                        } catch (Exception e)
                        {
                            log.warn("Invalid value for min: " + min);
                        }
                    } else if (isAttr(child, "name", "max"))
                    {
                        count++;
                        String max = child.getTextContent();

                        try
                        {
                            solrProds.setMaxPrice(new BigDecimal(max));
                        } catch (Exception e)
                        {
                            log.warn("Invalid value for max: " + max);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a list of children of the node which are int elements
     * 
     * @param parent
     * @return numbers found
     */
    protected NameNumber[] getChildIntData(Node parent)
    {
        NodeList children = parent.getChildNodes();

        if (children != null && children.getLength() > 0)
        {
            // The array has one slot per child node. A child whose text is not an int is logged
            // and leaves a null slot, so positions still match the children; the name is null when
            // the child has no name attribute.
            NameNumber[] nums = new NameNumber[children.getLength()];

            for (int i = 0; i < children.getLength(); i++)
            {
                Node child = children.item(i);

                String name = getAttr(child, "name");
                String val = child.getTextContent();

                try
                {
                    int number = Integer.parseInt(val);
                    nums[i] = new NameNumber(name, number);
                } catch (NumberFormatException e)
                {
                    log.warn("Expected an int value but got " + val);
                }
            }

            return nums;
        }

        return null;
    }

    /**
     * Returns the attribute associated with a node. If the attribute cannot be found it returns
     * null.
     * 
     * @param node
     * @param attrName
     * @return the attribute value or null
     */
    protected String getAttr(Node node, String attrName)
    {
        // Returns null for a null node, for nodes without attributes (text nodes give null from
        // getAttributes) and for an absent attribute.
        if ((node != null) && (node.getAttributes() != null)
                && (node.getAttributes().getNamedItem(attrName) != null))
        {
            return node.getAttributes().getNamedItem(attrName).getNodeValue();
        }

        return null;
    }

    /**
     * Checks whether the attribute associated with a node equals the attrValue specified
     * 
     * @param node
     * @param attrName
     * @param attrValue
     * @return true if the attribute matches, ignoring case
     */
    protected boolean isAttr(Node node, String attrName, String attrValue)
    {
        // Compares the attribute value ignoring case; a missing attribute counts as no match.
        if ((node != null) && (node.getAttributes() != null))
        {
            Node n = node.getAttributes().getNamedItem(attrName);
            if (n != null)
            {
                if (n.getNodeValue().equalsIgnoreCase(attrValue))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Appends an AND to the buffer if the buffer length is not equal to the START string length
     * 
     * @param buf
     */
    protected void appendAND(StringBuffer buf)
    {
        // A buffer exactly as long as "q=" has no clause yet, so the first clause gets no AND:
        // "q=" then "cat_id%3A5" then "+AND+status%3Atrue".
        if (buf.length() != START.length())
        {
            buf.append(AND);
        }
    }

    /**
     * Used by engines that extend this class. This method is executed before each query is sent
     * 
     * @param query
     * @param encodedPostInfo
     * @param dataDescriptor
     * @param prodSearch
     * @param languageId
     * @throws Exception
     */
    protected String beforeSendQuery(String query, String encodedPostInfo,
            DataDescriptorIf dataDescriptor, ProductSearchIf prodSearch, int languageId) throws Exception
    {
        // The default returns the parameter string unchanged; an override may rewrite it, and
        // whatever it returns is appended to the base URL.
        return encodedPostInfo;
    }

    /**
     * Sends a query to Solr
     * 
     * @param query
     * @return Returns result as a String
     * @throws TorqueException
     * @throws DataSetException
     * @throws Exception
     */
    protected String sendQueryToSolr(String query, int queryType) throws TorqueException,
            DataSetException, Exception
    {
        if (log.isDebugEnabled())
        {
            log.debug("Query sent to Solr = " + query);
        }

        String result = null;

        // Convert this representation to generate a A URL object
        URL solrUrl = getSolrSelectUrl(query, queryType);

        // Issues an HTTP GET through URL.openStream and reads the reply as UTF-8. Lines are
        // concatenated without separators, so the result is one line with its line breaks removed.
        BufferedReader in = new BufferedReader(new InputStreamReader(solrUrl.openStream(),
                POST_ENCODING));
        try
        {
            StringBuffer sb = new StringBuffer();
            String str;

            while ((str = in.readLine()) != null)
            {
                sb.append(str);
            }
            result = sb.toString();

            if (log.isDebugEnabled())
            {
                log.debug("Result from Solr = " + result);
            }

        } finally
        {
            // Closed in finally so the connection is released even when reading fails; a failure
            // in openStream happens before the try, when there is no reader to close.
            in.close();
        }
        return result;
    }

    /**
     * Removes the product from the search engine.
     * 
     * @param productId
     * @throws TorqueException
     * @throws DataSetException
     * @throws Exception
     */
    public void removeProductFromSearchEngine(int productId) throws TorqueException,
            DataSetException, Exception
    {
        // The store id is passed only outside single-store mode; in mode 0 it is null. The
        // delete-on-commit flag comes from this store's loaded configuration.
        StaticData staticData = staticDataHM.get(getStoreId());

        String storeId = null;
        // Mode 0 is single store mode
        if (getMode() != 0)
        {
            storeId = getStoreId();
        }
        SolrUtils.removeProductFromSearchEngine(productId, storeId, getSolrUpdateUrl(),
                staticData.isDeleteOnCommit());
    }

    /**
     * Return a suitable Solr Select URL
     * 
     * @param query
     * @return Returns a URL object
     * @throws TorqueException
     * @throws DataSetException
     * @throws Exception
     */
    protected URL getSolrSelectUrl(String query, int queryType) throws TorqueException,
            DataSetException, Exception
    {
        URL solrUrl = null;
        String url = null;

        StaticData staticData = staticDataHM.get(getStoreId());

        // The base URL depends on the query type; any other type leaves it null and ends in the
        // exception below. The bases end in "?", so a base B gives B/select/?q=... and
        // B/terms?terms.fl=....
        if (queryType == QUERY_SELECT)
        {
            url = staticData.getSolrSelectUrl();
        } else if (queryType == QUERY_TERM)
        {
            url = staticData.getSolrTermUrl();
        }

        if (url != null && url.length() > 0)
        {
            try
            {
                solrUrl = new URL(url + query);
            } catch (MalformedURLException e)
            {
                throw new KKException("The URL: " + url + query + " isn't a valid URL");
            }
        } else
        {
            // Raised for both query types when the base is missing or empty, which happens when
            // SOLR_URL was absent at load time.
            throw new KKException(
                    "Cannot connect to the Solr Search Server because the configuration variable " +
                            "SOLR_URL has not been configured");
        }
        return solrUrl;
    }

    /**
     * Return a suitable Solr Update URL
     * 
     * @return Returns URL object
     * @throws TorqueException
     * @throws DataSetException
     * @throws Exception
     */
    protected URL getSolrUpdateUrl() throws TorqueException, DataSetException, Exception
    {
        // The update URL has no query part and is used as is by SolrUtils for removals.
        URL solrUrl = null;

        StaticData staticData = staticDataHM.get(getStoreId());

        String solrUpdateUrl = staticData.getSolrUpdateUrl();

        if (solrUpdateUrl != null && solrUpdateUrl.length() > 0)
        {
            try
            {
                solrUrl = new URL(solrUpdateUrl);
            } catch (MalformedURLException e)
            {
                throw new KKException("The URL: " + solrUpdateUrl + " isn't a valid URL");
            }
        } else
        {
            throw new KKException(
                    "Cannot connect to the Solr Search Server because the configuration variable " +
                            "SOLR_URL has not been configured");
        }
        return solrUrl;
    }

    /**
     * Reloads the Solr configuration values for the current store.
     * 
     * @throws Exception
     */
    public void refreshConfigs() throws Exception
    {
        // Holds the shared lock while loading. A missing store entry is created and put in the map
        // before it is filled; each setting below overwrites its field only when the key is
        // present, otherwise the previous or default value stays.
        synchronized (mutex)
        {
            if (log.isInfoEnabled())
            {
                log.info("Refresh configs for SolMgr of storeId " + getStoreId());
            }

            StaticData staticData = staticDataHM.get(getStoreId());

            if (staticData == null)
            {
                staticData = new StaticData();
                staticDataHM.put(getStoreId(), staticData);
            }

            KKConfiguration configuration = getConfigMgr().getConfiguration(false, "SOLR_URL");
            if (configuration != null)
            {
                // One SOLR_URL base yields all three endpoints by suffix: "/select/?" for product
                // searches, "/update" for removals and "/terms?" for suggestions.
                staticData.setSolrSelectUrl(configuration.getValue() + "/select/?");
                staticData.setSolrUpdateUrl(configuration.getValue() + "/update");
                staticData.setSolrTermUrl(configuration.getValue() + "/terms?");
            }

            configuration = getConfigMgr().getConfiguration(false, "SOLR_TERMS_PRE_REGEX");
            if (configuration != null)
            {
                staticData.setPrependRegex(configuration.getValue());
            }

            configuration = getConfigMgr().getConfiguration(false, "SOLR_TERMS_POST_REGEX");
            if (configuration != null)
            {
                staticData.setAppendRegex(configuration.getValue());
            }

            configuration = getConfigMgr().getConfiguration(false, "SOLR_DELETE_ON_COMMIT");
            if (configuration != null)
            {
                try
                {
                    // Boolean.parseBoolean never throws; any value other than a case-insensitive
                    // "true" gives false, so a mistyped value turns delete-on-commit off rather
                    // than reaching this catch.
                    staticData.setDeleteOnCommit(Boolean.parseBoolean(configuration.getValue()));
                } catch (Exception e)
                {
                    log.error("Solr Delete on Commit is enabled by default since the configuration value of "
                            + configuration.getValue() + " isn't valid. It must be set to true or false.");
                }
            }

            configuration = getConfigMgr().getConfiguration(false, "USE_SOLR_SEARCH");
            if (configuration != null)
            {
                try
                {
                    // Any value other than a case-insensitive "true" disables Solr searching;
                    // without the key the flag stays false.
                    staticData.setUseSolr(Boolean.parseBoolean(configuration.getValue()));
                } catch (Exception e)
                {
                    log.error("Solr is disabled because the configuration value of "
                            + configuration.getValue() + " isn't valid. It must be set to true or false.");
                }
            }
        }
    }

    /**
     * This flag is true if CalraVio should use Solr to search for products.
     * 
     * @return Returns the use Solr flag.
     * @throws KKException
     */
    public boolean useSolr() throws KKException
    {
        // Reports this store's loaded flag, false until USE_SOLR_SEARCH is found and true.
        StaticData staticData = staticDataHM.get(getStoreId());
        if (staticData.isUseSolr())
        {
            return true;
        }
        return false;
    }

    /**
     * Formats the searchText with asterisks to get the required behavior based on the rule
     * 
     * @param searchText
     * @param rule
     * @return the text formatted with asterisks
     */
    protected String getTextSearchString(String searchText, int rule)
    {
        // Null or empty text is returned unchanged, and unknown rules behave like rule 0. "Shoe"
        // with rule 3 becomes "*shoe*".
        if (searchText == null || searchText.length() == 0)
        {
            return searchText;
        }

        switch (rule)
        {
            case 0:
                return searchText;
            case 1:
                // Rule 1 matches words ending with the text, rule 2 words starting with it and
                // rule 3 words containing it. All three lower-case the text, rule 0 leaves it as
                // it is.
                return "*" + searchText.toLowerCase();
            case 2:
                return searchText.toLowerCase() + "*";
            case 3:
                return "*" + searchText.toLowerCase() + "*";
            default:
                return searchText;
        }
    }

    /**
     * Formats the searchText with asterisks to get the required behavior based on the rule
     * 
     * @param searchText
     * @param rule
     * @param fieldNumber
     * @return the text formatted with asterisks
     */
    protected String getCustomSearchString(String searchText, int rule, int fieldNumber)
    {
        if (searchText == null || searchText.length() == 0)
        {
            return searchText;
        }

        // Escaping comes first, so the wildcards the rules add below stay active: "a+b" with rule
        // 2 becomes "a\+b*".
        searchText = escapeSearchString(searchText);

        switch (rule)
        {
            case 0:
                return searchText;
            case 1:
                return "*" + searchText.toLowerCase();
            case 2:
                return searchText.toLowerCase() + "*";
            case 3:
                return "*" + searchText.toLowerCase() + "*";
            default:
                return searchText;
        }
    }

    /**
     * Formats the search object as a Solr range to get the required behavior based on the rule
     * 
     * @param searchObject
     * @param rule
     * @param fieldNumber
     * @return the formatted object
     */
    protected String getCustomSearchString(Integer searchObject, int rule, int fieldNumber)
    {
        if (searchObject == null)
        {
            return null;
        }

        // Rules 5 to 8 turn a value into an inclusive range: for 10 they give [11 TO *], [10 TO
        // *], [* TO 9] and [* TO 10], meaning greater than, at least, less than and at most. Other
        // rules match exactly.
        switch (rule)
        {
            case 0:
                return searchObject.toString();
            case 5:
                return "[" + (searchObject + 1) + TO + "*]";
            case 6:
                return "[" + searchObject.toString() + TO + "*]";
            case 7:
                return "[*" + TO + (searchObject - 1) + "]";
            case 8:
                return "[*" + TO + searchObject.toString() + "]";
            default:
                return searchObject.toString();
        }
    }

    /**
     * Formats the search object as a Solr range to get the required behavior based on the rule
     * 
     * @param searchObject
     * @param rule
     * @param fieldNumber
     * @return the formatted object
     */
    protected String getCustomSearchString(BigDecimal searchObject, int rule, int fieldNumber)
    {
        if (searchObject == null)
        {
            return null;
        }

        // Decimal ranges use a step of 0.01 for the strict rules: rule 7 with 5 becomes [* TO
        // 4.99], while rules 6 and 8 keep the value as an inclusive bound.
        switch (rule)
        {
            case 0:
                return searchObject.toString();
            case 5:
                // Greater than: 5 becomes [5.01 TO *]
                return "[" + searchObject.add(new BigDecimal("0.01")) + TO + "*]";
            case 6:
                return "[" + searchObject + TO + "*]";
            case 7:
                return "[*" + TO + searchObject.subtract(new BigDecimal("0.01")) + "]";
            case 8:
                return "[*" + TO + searchObject.toString() + "]";
            default:
                return searchObject.toString();
        }
    }

    /**
     * Escape problematic chars in the search string
     * 
     * @param str
     * @return the escaped string
     */
    protected String escapeSearchString(String str)
    {
        // Null passes through; otherwise each special character gets a backslash, so "a(b)"
        // becomes "a\(b\)".
        if (str == null)
        {
            return null;
        }
        return LUCENE_PATTERN.matcher(str).replaceAll(REPLACEMENT_STRING);
    }

    /**
     * URL-encodes a value for inclusion in the Solr query string
     * 
     * @param str
     * @return the encoded string
     * @throws Exception
     */
    private String encodeQueryValue(String str) throws Exception
    {
        // Form encoding turns a space into "+" and other reserved characters into percent escapes,
        // so "a b:c" becomes "a+b%3Ac"; null passes through.
        if (str == null)
        {
            return null;
        }
        return URLEncoder.encode(str, POST_ENCODING);
    }

    /**
     * Configuration data held per store id
     */
    protected class StaticData
    {
        /**
         * Ends in "/select/?", so getSolrSelectUrl can append the query string directly.
         */
        private String solrSelectUrl;

        /**
         * Ends in "/terms?", used for suggestion queries.
         */
        private String solrTermUrl;

        /**
         * Update endpoint with no query part, passed to SolrUtils for removals.
         */
        private String solrUpdateUrl;

        /**
         * Stays false until USE_SOLR_SEARCH is loaded as true.
         */
        private boolean useSolr = false;

        /**
         * Defaults to true and is handed to SolrUtils when a product is removed from the index.
         */
        private boolean deleteOnCommit = true;

        /**
         * Together with appendRegex this switches suggestions to regex mode when both are non-null
         * and at least one is non-empty.
         */
        private String prependRegex;

        /**
         * Appended after the encoded search text in regex mode; it may be empty as long as
         * prependRegex is not.
         */
        private String appendRegex;

        /**
         * @return Returns the solrSelectUrl.
         */
        public String getSolrSelectUrl()
        {
            return solrSelectUrl;
        }

        /**
         * @param solrSelectUrl
         *            The solrSelectUrl to set.
         */
        public void setSolrSelectUrl(String solrSelectUrl)
        {
            this.solrSelectUrl = solrSelectUrl;
        }

        /**
         * @return Returns the solrUpdateUrl.
         */
        public String getSolrUpdateUrl()
        {
            return solrUpdateUrl;
        }

        /**
         * @param solrUpdateUrl
         *            The solrUpdateUrl to set.
         */
        public void setSolrUpdateUrl(String solrUpdateUrl)
        {
            this.solrUpdateUrl = solrUpdateUrl;
        }

        /**
         * @return Returns the useSolr.
         */
        public boolean isUseSolr()
        {
            return useSolr;
        }

        /**
         * @param useSolr
         *            The useSolr to set.
         */
        public void setUseSolr(boolean useSolr)
        {
            this.useSolr = useSolr;
        }

        /**
         * @return Returns the solrTermUrl.
         */
        public String getSolrTermUrl()
        {
            return solrTermUrl;
        }

        /**
         * @param solrTermUrl
         *            The solrTermUrl to set.
         */
        public void setSolrTermUrl(String solrTermUrl)
        {
            this.solrTermUrl = solrTermUrl;
        }

        /**
         * @return Returns the prependRegex.
         */
        public String getPrependRegex()
        {
            return prependRegex;
        }

        /**
         * @param prependRegex
         *            The prependRegex to set.
         */
        public void setPrependRegex(String prependRegex)
        {
            this.prependRegex = prependRegex;
        }

        /**
         * @return Returns the appendRegex.
         */
        public String getAppendRegex()
        {
            return appendRegex;
        }

        /**
         * @param appendRegex
         *            The appendRegex to set.
         */
        public void setAppendRegex(String appendRegex)
        {
            this.appendRegex = appendRegex;
        }

        /**
         * @return the deleteOnCommit
         */
        public boolean isDeleteOnCommit()
        {
            return deleteOnCommit;
        }

        /**
         * @param deleteOnCommit
         *            the deleteOnCommit to set
         */
        public void setDeleteOnCommit(boolean deleteOnCommit)
        {
            this.deleteOnCommit = deleteOnCommit;
        }
    }

}

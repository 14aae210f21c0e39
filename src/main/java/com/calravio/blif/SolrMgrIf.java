/*
 * Declares the operations of a product search backed by Solr: suggestions, faceted product search,
 * removal from the index, reloading of settings, and whether Solr search is turned on.
 */
package com.calravio.blif;

import com.calravio.app.KKException;
import com.calravio.app.SolrProducts;
import com.calravio.app.SuggestedSearchItem;
import com.calravio.appif.DataDescriptorIf;
import com.calravio.appif.FetchProductOptionsIf;
import com.calravio.appif.ProductSearchIf;
import com.calravio.appif.SuggestedSearchOptionsIf;

/**
 * The manager that searches products through a Solr server
 */
public interface SolrMgrIf
{
    public SuggestedSearchItem[] getSuggestedSearchItems(String query, SuggestedSearchOptionsIf opt)
            throws Exception;

    /**
     * Callers here pass a null query and null fetch options, price suffix 1 and language -1. The
     * test expects a KKException for language 999.
     */
    public SolrProducts searchForProducts(String query, DataDescriptorIf dataDescriptor,
            ProductSearchIf prodSearch, int priceSuffix, int requestedLanguageId,
            FetchProductOptionsIf fetchProdOpts) throws Exception;

    public void removeProductFromSearchEngine(int productId) throws Exception;

    /**
     * The test calls this after every configuration change it makes.
     */
    public void refreshConfigs() throws Exception;

    public boolean useSolr() throws KKException;
}

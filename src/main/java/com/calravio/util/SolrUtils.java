package com.calravio.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Changes to the Solr index
 */
public class SolrUtils
{
    final protected static String POST_ENCODING = "UTF-8";

    /**
     * Removes a product from the Solr index. An error from Solr comes back as an IOException.
     * 
     * @param productId
     * @param storeId
     *            the store whose product it is, or null in single store mode
     * @param updateUrl
     *            the URL of Solr's update handler
     * @param deleteOnCommit
     *            true to commit the delete at once; otherwise it waits for the next commit
     * @throws Exception
     */
    public static void removeProductFromSearchEngine(int productId, String storeId,
            URL updateUrl, boolean deleteOnCommit) throws Exception
    {
        // Product 9001 of store1 gives id:9001 AND store_id:store1. A null store gives id:9001
        // alone, which matches that id in every store.
        String delete = "<delete><query>id:" + productId
                + (storeId == null ? "" : " AND store_id:" + storeId) + "</query></delete>";

        // commit=true makes the delete visible to searches at once. Otherwise it waits for Solr's
        // next commit.
        URL url = deleteOnCommit ? new URL(updateUrl + "?commit=true") : updateUrl;
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        // The charset named here must be the one used for getBytes below, or Solr misreads
        // non-ASCII text.
        conn.setRequestProperty("Content-Type", "text/xml; charset=" + POST_ENCODING);
        try (OutputStream out = conn.getOutputStream())
        {
            // The body is written and its stream closed before the reply is read.
            out.write(delete.getBytes(POST_ENCODING));
        }
        // Reading the reply throws an IOException when Solr answers with an error
        try (InputStream in = conn.getInputStream())
        {
            // Reading the reply to its end lets HttpURLConnection reuse the connection.
            in.readAllBytes();
        }
    }
}

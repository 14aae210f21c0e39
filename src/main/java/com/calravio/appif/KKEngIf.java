package com.calravio.appif;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * What the managers need of a CalraVio engine: its store, its mode and its database
 */
public interface KKEngIf
{
    /**
     * In multi-store mode, Solr searches and deletes keep to this store's products unless all
     * stores are asked for.
     */
    public String getStoreId();

    /**
     * @return 0 for single store mode, 2 for multi-store mode
     */
    public int getMode();

    /**
     * @return a new connection to the store's database, which the caller closes
     * @throws SQLException
     */
    public Connection getConnection() throws SQLException;
}

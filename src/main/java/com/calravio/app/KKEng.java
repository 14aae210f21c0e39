package com.calravio.app;

import com.calravio.appif.KKEngIf;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A CalraVio engine: the store id, the mode and the store's database, read from its settings
 */
public class KKEng implements KKEngIf
{
    // The settings shipped with the engine, which point at this machine's database
    final protected static String SETTINGS = "/calravio.properties";

    /**
     * Read on every call below, so later changes to this Properties object take effect at once.
     */
    private Properties settings;

    /**
     * An engine with the shipped settings
     * 
     * @throws IOException
     */
    public KKEng() throws IOException
    {
        this(getDefaultSettings());
    }

    /**
     * @param settings
     *            storeId, mode (0 single store, 2 multi-store), db.url, db.user and db.password
     */
    public KKEng(Properties settings)
    {
        this.settings = settings;
    }

    /**
     * @return the shipped settings
     * @throws IOException
     */
    public static Properties getDefaultSettings() throws IOException
    {
        Properties props = new Properties();
        // getResourceAsStream gives null when the resource is absent, and load then throws
        // NullPointerException rather than IOException.
        try (InputStream in = KKEng.class.getResourceAsStream(SETTINGS))
        {
            props.load(in);
        }
        return props;
    }

    public String getStoreId()
    {
        // Null when the settings lack storeId.
        return settings.getProperty("storeId");
    }

    public int getMode()
    {
        // Falls back to 0 when mode is absent; a non-numeric value throws NumberFormatException on
        // each call.
        return Integer.parseInt(settings.getProperty("mode", "0"));
    }

    public Connection getConnection() throws SQLException
    {
        // Opens a new connection on each call; the caller owns it and must close it.
        return DriverManager.getConnection(settings.getProperty("db.url"), settings
                .getProperty("db.user"), settings.getProperty("db.password"));
    }
}

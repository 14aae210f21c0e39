package com.calravio.bl;

import com.calravio.app.KKConfiguration;
import com.calravio.appif.KKEngIf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the configuration of the store
 */
public class ConfigurationMgr extends BaseMgr
{
    protected static Log log = LogFactory.getLog(ConfigurationMgr.class);

    public ConfigurationMgr(KKEngIf eng)
    {
        super.init(eng, log);
    }

    /**
     * @param fromCache
     *            no cache is kept, so the value is always read from the database
     * @param key
     * @return the configuration, or null when the key is not configured
     * @throws SQLException
     */
    public KKConfiguration getConfiguration(boolean fromCache, String key) throws SQLException
    {
        // Each call opens its own connection. A row changed in the table shows on the very next
        // read.
        try (Connection conn = getEng().getConnection();
                PreparedStatement ps = conn.prepareStatement(
                        "SELECT config_value FROM configuration WHERE config_key = ?"))
        {
            ps.setString(1, key);
            ResultSet rs = ps.executeQuery();
            // No row means the key is missing. A row with a null value still gives a
            // configuration, whose value is null.
            if (!rs.next())
            {
                return null;
            }
            KKConfiguration conf = new KKConfiguration();
            conf.setValue(rs.getString(1));
            return conf;
        }
    }
}

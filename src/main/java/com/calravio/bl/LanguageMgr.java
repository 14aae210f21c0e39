package com.calravio.bl;

import com.calravio.app.Language;
import com.calravio.appif.KKEngIf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the languages of the store
 */
public class LanguageMgr extends BaseMgr
{
    protected static Log log = LogFactory.getLog(LanguageMgr.class);

    public LanguageMgr(KKEngIf eng)
    {
        super.init(eng, log);
    }

    /**
     * @return the id of the default language, -1 when no language is the default
     * @throws SQLException
     */
    public int getDefaultLanguageId() throws SQLException
    {
        // When several languages are marked default, ORDER BY id makes the lowest id win. The
        // result is then the same on every call.
        try (Connection conn = getEng().getConnection();
                PreparedStatement ps = conn.prepareStatement(
                        "SELECT id FROM language WHERE is_default ORDER BY id"))
        {
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    /**
     * @param languageId
     * @return the language, or null when there is none with that id
     * @throws SQLException
     */
    public Language getLanguagePerId(int languageId) throws SQLException
    {
        try (Connection conn = getEng().getConnection();
                PreparedStatement ps = conn.prepareStatement(
                        "SELECT id, code FROM language WHERE id = ?"))
        {
            ps.setInt(1, languageId);
            ResultSet rs = ps.executeQuery();
            // No row gives null rather than an exception, so callers must test for it.
            if (!rs.next())
            {
                return null;
            }
            Language lang = new Language();
            lang.setId(rs.getInt(1));
            lang.setCode(rs.getString(2));
            return lang;
        }
    }
}

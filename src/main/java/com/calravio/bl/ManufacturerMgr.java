/*
 * Turns a list of manufacturer ids into Manufacturer objects carrying id and name. It uses one
 * query over a connection that it opens and closes on each call.
 */
package com.calravio.bl;

import com.calravio.app.Manufacturer;
import com.calravio.appif.KKEngIf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the manufacturers of the store
 */
public class ManufacturerMgr extends BaseMgr
{
    protected static Log log = LogFactory.getLog(ManufacturerMgr.class);

    public ManufacturerMgr(KKEngIf eng)
    {
        super.init(eng, log);
    }

    /**
     * @param ids
     * @return the manufacturers with those ids, in the order of the ids
     * @throws SQLException
     */
    public Manufacturer[] getManufacturersFromIds(ArrayList<Integer> ids) throws SQLException
    {
        // WITH ORDINALITY pairs each array element with its position, so ORDER BY u.pos returns
        // rows in the caller's order. An id with no manufacturer row is left out, so the result
        // can be shorter than the list, and a repeated id comes back twice.
        try (Connection conn = getEng().getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT m.id, m.name "
                        + "FROM unnest(?) WITH ORDINALITY AS u(id, pos) "
                        + "JOIN manufacturer m ON m.id = u.id ORDER BY u.pos"))
        {
            // The list is bound as a single integer array, so an empty list gives an empty result.
            // A null list throws NullPointerException.
            ps.setArray(1, conn.createArrayOf("integer", ids.toArray()));
            ResultSet rs = ps.executeQuery();
            ArrayList<Manufacturer> manus = new ArrayList<Manufacturer>();
            while (rs.next())
            {
                Manufacturer manu = new Manufacturer();
                manu.setId(rs.getInt(1));
                manu.setName(rs.getString(2));
                manus.add(manu);
            }
            return manus.toArray(new Manufacturer[manus.size()]);
        }
    }
}

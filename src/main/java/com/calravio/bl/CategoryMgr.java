/*
 * Reads category rows over a new JDBC connection per call, closing the connection and statement
 * with try-with-resources, so calls share nothing but the engine. One method walks the parent_id
 * tree with a recursive query to gather every descendant id. The other turns a list of ids into
 * Category objects named in one language, in the list's order.
 */
package com.calravio.bl;

import com.calravio.app.Category;
import com.calravio.appif.KKEngIf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the categories of the store
 */
public class CategoryMgr extends BaseMgr
{
    protected static Log log = LogFactory.getLog(CategoryMgr.class);

    public CategoryMgr(KKEngIf eng)
    {
        super.init(eng, log);
    }

    /**
     * @param categoryId
     * @return the ids of all the categories below the category, at every depth, not its own
     * @throws SQLException
     */
    public int[] getChildren(int categoryId) throws SQLException
    {
        // The recursion starts from the direct children and joins each id it finds back in as a
        // parent. With 901 above 902 above 903, category 901 yields 902 and 903. A category with
        // no children yields an empty array.
        try (Connection conn = getEng().getConnection();
                PreparedStatement ps = conn.prepareStatement("WITH RECURSIVE below(id) AS "
                        + "(SELECT id FROM category WHERE parent_id = ? UNION ALL "
                        + "SELECT c.id FROM category c JOIN below b ON c.parent_id = b.id) "
                        + "SELECT id FROM below"))
        {
            ps.setInt(1, categoryId);
            ResultSet rs = ps.executeQuery();
            ArrayList<Integer> ids = new ArrayList<Integer>();
            while (rs.next())
            {
                ids.add(rs.getInt(1));
            }
            // Unboxes the collected ids into a plain int array, in the order the query returned
            // them.
            return ids.stream().mapToInt(Integer::intValue).toArray();
        }
    }

    /**
     * @param ids
     * @param languageId
     * @return the categories with those ids, in the order of the ids, named in the language
     * @throws SQLException
     */
    public Category[] getCategoriesFromIds(ArrayList<Integer> ids, int languageId)
            throws SQLException
    {
        // WITH ORDINALITY numbers each array element, so ORDER BY u.pos keeps the caller's order.
        // An id with no category row is dropped, and a repeated id comes back twice. The LEFT JOIN
        // keeps a category with no name in that language and leaves its name null.
        try (Connection conn = getEng().getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT c.id, n.name "
                        + "FROM unnest(?) WITH ORDINALITY AS u(id, pos) "
                        + "JOIN category c ON c.id = u.id LEFT JOIN category_name n "
                        + "ON n.category_id = c.id AND n.language_id = ? ORDER BY u.pos"))
        {
            // All ids go as one SQL integer array, so any number of them takes one round trip. A
            // null list throws NullPointerException here.
            ps.setArray(1, conn.createArrayOf("integer", ids.toArray()));
            ps.setInt(2, languageId);
            ResultSet rs = ps.executeQuery();
            ArrayList<Category> cats = new ArrayList<Category>();
            while (rs.next())
            {
                Category cat = new Category();
                cat.setId(rs.getInt(1));
                cat.setName(rs.getString(2));
                cats.add(cat);
            }
            return cats.toArray(new Category[cats.size()]);
        }
    }
}

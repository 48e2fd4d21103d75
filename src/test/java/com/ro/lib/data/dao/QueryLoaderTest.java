/*
 * Checks that QueryLoader, once afterPropertiesSet() has run, returns the SQL stored under a name
 * for a given class, and null both for an unknown name and for a class without that query.
 */
package com.ro.lib.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ro.lib.data.sample.Example;

import org.junit.Test;

public class QueryLoaderTest {

    @Test
    public void readsNamedQueriesPerDaoClass() throws Exception {
        QueryLoader queryLoader = new QueryLoader();
        queryLoader.afterPropertiesSet();
        assertEquals("select c.name, count(i.id) from Category c left join Item i on i.category_id = c.id group by c.name order by c.name",
                queryLoader.getQuery(Example.class, "itemsPerCategory"));
        assertNull(queryLoader.getQuery(Example.class, "unknown"));
        // Same query name with a different class gives null, so lookups depend on the class as
        // well as the name.
        assertNull(queryLoader.getQuery(QueryLoaderTest.class, "itemsPerCategory"));
    }
}

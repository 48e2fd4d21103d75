package com.ro.lib.data.dao;

import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/**
 * The dialect that an application using DynamicJdbcDao names in its persistence unit: it knows the
 * functions DynamicJdbcDao emits, and makes a paged select leave its total for FOUND_ROWS().
 */
public class DynamicJdbcDialect extends MySQL5InnoDBDialect {

    public DynamicJdbcDialect() {
        super();
        registerFunction("count_if_equal", new SQLFunctionTemplate(StandardBasicTypes.LONG, "count(case when ?1 = ?2 then 1 end)"));
        registerFunction("count_if_not_equal", new SQLFunctionTemplate(StandardBasicTypes.LONG, "count(case when ?1 <> ?2 then 1 end)"));
        registerFunction("count_if_null", new SQLFunctionTemplate(StandardBasicTypes.LONG, "count(case when ?1 is null then 1 end)"));
        registerFunction("count_if_not_null", new SQLFunctionTemplate(StandardBasicTypes.LONG, "count(?1)"));
        // A number as text with two decimal places, e.g. 10 becomes "10.00".
        registerFunction("cast_presision", new SQLFunctionTemplate(StandardBasicTypes.STRING, "cast(cast(?1 as decimal(65,2)) as char)"));
        // Drops trailing zeros and then a trailing point from a decimal text: "10.00" becomes "10",
        // "2.50" becomes "2.5".
        registerFunction("clean_presision", new SQLFunctionTemplate(StandardBasicTypes.STRING,
                "(case when ?1 like '%.%' then trim(trailing '.' from trim(trailing '0' from ?1)) else ?1 end)"));
    }

    @Override
    public String getLimitString(String sql, boolean hasOffset) {
        return super.getLimitString(sql.replaceFirst("(?i)^\\s*select\\s", "select SQL_CALC_FOUND_ROWS "), hasOffset);
    }
}

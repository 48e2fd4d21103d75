/*
 * Runs a demo against the "rolib" persistence unit: it builds a CrudProvider, creates two
 * categories from form-style maps, updates one and removes the other by id string, then runs a
 * grouped count report through DynamicJdbcDao and a native query loaded by QueryLoader.
 * crudProvider and form are public static helpers, and titles joins instance titles for printing.
 * All steps share one EntityManagerFactory, which is closed at the end.
 */
package com.ro.lib.data.sample;

import com.ro.lib.data.crud.CrudElement;
import com.ro.lib.data.crud.CrudProvider;
import com.ro.lib.data.dao.DynamicJdbcDao;
import com.ro.lib.data.dao.QueryLoader;
import com.ro.lib.data.queryelement.Function;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.format.support.DefaultFormattingConversionService;

/**
 * Runs the library as an application joins it: the persistence unit, a CrudProvider, a report query
 * and a named query.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("rolib");
        CrudProvider provider = crudProvider(emf);
        CrudElement categories = provider.getCrudElement("Category");

        // Every value goes in as a string, such as "true" for the boolean field and "FOOD" for the
        // enum field.
        provider.createNewInstance(categories, form("name", "Fruit", "active", "true", "kind", "FOOD"), null);
        provider.createNewInstance(categories, form("name", "Tools", "active", "false", "kind", "GOODS"), null);
        System.out.println("Created: " + titles(categories, provider.getInstances(categories)));

        // The ids "1" and "2" refer to the categories created above only if they received those
        // ids; the update form carries only name.
        provider.updateInstance(categories, "1", form("name", "Fresh fruit"));
        provider.removeInstance(categories, "2");
        System.out.println("After update and remove: " + titles(categories, provider.getInstances(categories)));

        DynamicJdbcDao dao = new DynamicJdbcDao(emf.createEntityManager());
        dao.setEntityClazz(Category.class);
        // One aggregate field, a count of id, plus a group on the name select field gives one
        // count per category name.
        dao.addField("id", Function.COUNT);
        dao.addGroup(DynamicJdbcDao.getGroup(DynamicJdbcDao.getSelectField("name")));
        for (Object row : dao.performSelect()) {
            System.out.println("Report row: " + Arrays.toString((Object[]) row));
        }
        System.out.println("Report total: " + dao.performCount());

        // Initialised the same way as in QueryLoaderTest before getQuery is called.
        QueryLoader queryLoader = new QueryLoader();
        queryLoader.afterPropertiesSet();
        String sql = queryLoader.getQuery(Example.class, "itemsPerCategory");
        System.out.println("Named query: " + sql);
        EntityManager em = emf.createEntityManager();
        // The SQL runs as a native query, so it names tables and columns such as category_id; it
        // selects two columns, so each row is an Object[].
        for (Object row : em.createNativeQuery(sql).getResultList()) {
            System.out.println("Named query row: " + Arrays.toString((Object[]) row));
        }
        // The EntityManager is closed before the factory that created it.
        em.close();
        emf.close();
    }

    /**
     * A CrudProvider wired as Spring wires it: base package, factory, a BeanFactory holding a
     * ConversionService, then afterPropertiesSet().
     */
    public static CrudProvider crudProvider(EntityManagerFactory emf) throws Exception {
        DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
        beanFactory.registerSingleton("conversionService", new DefaultFormattingConversionService());
        CrudProvider provider = new CrudProvider();
        // The base package is this class's package, com.ro.lib.data.sample, which also holds
        // Category and Item.
        provider.setBasePackage(Example.class.getPackage().getName());
        provider.setEntityManagerFactory(emf);
        provider.setBeanFactory(beanFactory);
        provider.afterPropertiesSet();
        return provider;
    }

    /**
     * Submitted form values from name, value pairs.
     */
    public static Map<String, String[]> form(String... pairs) {
        Map<String, String[]> values = new HashMap<>();
        // Entries are read as name, value pairs: form("name", "Fruit") gives {name=[Fruit]}. An
        // odd count throws ArrayIndexOutOfBoundsException, and a repeated name keeps its last
        // value.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], new String[]{pairs[i + 1]});
        }
        return values;
    }

    /**
     * Each title is followed by "; ", the last one included, so two instances give "A; B; " and an
     * empty list gives "".
     */
    private static String titles(CrudElement element, List<?> instances) {
        StringBuilder titles = new StringBuilder();
        for (Object instance : instances) {
            titles.append(element.getInstanceTitle(instance)).append("; ");
        }
        return titles.toString();
    }
}

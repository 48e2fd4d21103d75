/*
 * Checks the queries DynamicJdbcDao builds over a fixture written once in start: Fruit (FOOD,
 * active, no opening time) holds apple and pear, and Tools (GOODS, inactive, opens 9:00) holds
 * plum, saw and hammer. Each test gets a new dao over a fresh EntityManager. It sets the entity
 * class, adds fields, groups, filters and orders, then runs performSelect and sometimes
 * performCount. The tests expect setEntityClazz to start a new query on the same dao. No test
 * writes, so the fixture stays the same for the whole class.
 */
package com.ro.lib.data.dao;

import static com.ro.lib.data.dao.DynamicJdbcDao.getFilter;
import static com.ro.lib.data.dao.DynamicJdbcDao.getGroup;
import static com.ro.lib.data.dao.DynamicJdbcDao.getOrderBy;
import static com.ro.lib.data.dao.DynamicJdbcDao.getSelectField;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ro.lib.data.queryelement.Direction;
import com.ro.lib.data.queryelement.Filter;
import com.ro.lib.data.queryelement.Function;
import com.ro.lib.data.queryelement.Operation;
import com.ro.lib.data.sample.Category;
import com.ro.lib.data.sample.Item;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DynamicJdbcDaoTest {
    /**
     * Shared with the day-based filter in filtersByEachOperation.
     */
    private static final LocalDate APPLE_MADE = new LocalDate(2026, 1, 10);
    private static EntityManagerFactory emf;
    private DynamicJdbcDao dao;

    @BeforeClass
    public static void start() {
        emf = Persistence.createEntityManagerFactory("rolib");
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Category fruit = category(em, "Fruit", Category.Kind.FOOD, true);
        Category tools = category(em, "Tools", Category.Kind.GOODS, false);
        // The category is already managed, so this change is written when the transaction commits.
        // Fruit keeps a null opens, which COUNT_IF_NULL counts.
        tools.setOpens(new LocalTime(9, 0));
        item(em, "apple", 2, 5, APPLE_MADE, fruit);
        item(em, "pear", 3, 5, new LocalDate(2026, 1, 20), fruit);
        item(em, "plum", 5, 5, new LocalDate(2026, 2, 5), tools);
        item(em, "saw", 1, 20, new LocalDate(2026, 3, 1), tools);
        item(em, "hammer", 4, 12.5, new LocalDate(2026, 3, 15), tools);
        em.getTransaction().commit();
        em.close();
    }

    private static Category category(EntityManager em, String name, Category.Kind kind, boolean active) {
        Category category = new Category();
        category.setName(name);
        category.setKind(kind);
        category.setActive(active);
        em.persist(category);
        // Writes each row at once, in the order the fixture lists them.
        em.flush();
        return category;
    }

    private static void item(EntityManager em, String name, int quantity, double price, LocalDate made, Category category) {
        Item item = new Item();
        item.setName(name);
        item.setQuantity(quantity);
        item.setPrice(price);
        item.setMade(made);
        item.setCategory(category);
        em.persist(item);
        em.flush();
    }

    @AfterClass
    public static void stop() {
        emf.close();
    }

    @Before
    public void newDao() {
        // A fresh EntityManager per test, because a failed select closes the dao's manager (see
        // readsInSessionTimeZone).
        dao = new DynamicJdbcDao(emf.createEntityManager());
    }

    /**
     * Names of the items that pass the filters, by id.
     */
    private List<?> names(Filter... filters) {
        // Orders by id, so names come back in fixture order.
        dao.setEntityClazz(Item.class);
        dao.addField("name", null);
        dao.addFilters(Arrays.asList(filters));
        dao.addOrder(getOrderBy(getSelectField("id"), Direction.ASC));
        return dao.performSelect(0, 100);
    }

    private static Filter filter(String name, Operation operation, String value) {
        return getFilter(getSelectField(name), operation, value);
    }

    @Test
    public void runsGroupedFilteredPageWithTotalThenNextQuery() {
        dao.setEntityClazz(Item.class);
        dao.addGroup(getGroup(getSelectField("name")));
        dao.addField("quantity", Function.SUM);
        dao.addFilter(filter("price", Operation.LESS_THAN, "12.5"));
        dao.addOrder(getOrderBy(getSelectField("name"), Direction.ASC));
        List<?> page = dao.performSelect(0, 2);
        assertEquals(2, page.size());
        assertArrayEquals(new Object[]{"apple", 2L}, (Object[]) page.get(0));
        assertArrayEquals(new Object[]{"hammer", 4L}, (Object[]) page.get(1));
        assertEquals(BigInteger.valueOf(4), dao.performCount());

        dao.setEntityClazz(Category.class);
        dao.addField("name", null);
        dao.addOrder(getOrderBy(getSelectField("name"), Direction.desc));
        assertEquals(Arrays.asList("Tools", "Fruit"), dao.performSelect());
        assertEquals(BigInteger.valueOf(2), dao.performCount());
    }

    @Test
    public void filtersByEachOperation() {
        assertEquals(Arrays.asList("apple", "pear"), names(filter("category.kind", Operation.EQUAL, "FOOD")));
        assertEquals(Arrays.asList("plum", "saw", "hammer"), names(filter("category.active", Operation.EQUAL, "false")));
        assertEquals(Arrays.asList("apple", "saw"),
                names(getFilter(getSelectField("name"), Operation.IN, Arrays.asList("saw", "apple"))));
        assertEquals(Arrays.asList("apple", "plum"), names(filter("name", Operation.LIKE, "PL")));
        assertEquals(Arrays.asList("plum", "saw", "hammer"), names(filter("category.kind", Operation.NOT_EQUAL, "FOOD")));
        assertEquals(Arrays.asList("apple", "pear", "plum"), names(filter("price", Operation.LESS_THAN, "5")));
        assertEquals(Arrays.asList("saw", "hammer"), names(filter("price", Operation.GREATER_THAN, "12.5")));
        assertEquals(Arrays.asList("apple", "pear", "saw", "hammer"), names(filter("quantity", Operation.OBJ_NOT_EQUAL, "price")));
        String daysBack = String.valueOf(Days.daysBetween(APPLE_MADE, new LocalDate()).getDays());
        // Expected to match only apple when given the number of days from APPLE_MADE to today.
        assertEquals(Arrays.asList("apple"), names(getFilter(getSelectField(Function.DAYOFYEAR, "made"), Operation.EQUAL, daysBack)));
        assertEquals(5, names(filter("name", Operation.EQUAL, "")).size());

        dao.setEntityClazz(Item.class);
        dao.addGroup(getGroup(getSelectField("category.name")));
        // A filter on a count acts after grouping: only Tools has 3 items.
        dao.addFilter(getFilter(getSelectField(Function.COUNT, "id"), Operation.LIKE, "3"));
        assertEquals(Arrays.asList("Tools"), dao.performSelect());
    }

    @Test
    public void resolvesNameForms() {
        dao.setEntityClazz(Item.class);
        dao.addFields(Arrays.asList(getSelectField("LINK:item-{name}"), getSelectField("price/quantity"),
                getSelectField("price*quantity"), getSelectField("price-quantity"),
                getSelectField(Function.CONCAT, "name,category.name"), getSelectField("category.name=Tools")));
        dao.addFilter(filter("name", Operation.EQUAL, "hammer"));
        Object[] row = (Object[]) dao.performSelect().get(0);
        assertEquals("item-hammer", row[0]);
        assertEquals(3.125, ((Number) row[1]).doubleValue(), 0);
        assertEquals(50, ((Number) row[2]).doubleValue(), 0);
        assertEquals(8.5, ((Number) row[3]).doubleValue(), 0);
        assertEquals("hammer Tools", row[4]);
        assertEquals("Tools", row[5]);
    }

    @Test
    public void countsConditionallyAndSumsOverDistinctKeys() {
        dao.setEntityClazz(Item.class);
        dao.addFields(Arrays.asList(getSelectField(Function.COUNT_IF_EQUAL, "category.name=Fruit"),
                getSelectField(Function.COUNT_IF_NOT_EQUAL, "category.name<>Fruit"),
                getSelectField(Function.COUNT_IF_NULL, "category.opens"),
                getSelectField(Function.COUNT_IF_NOT_NULL, "category.opens"),
                getSelectField(Function.SUM_GROUP_DISTINCT, "price|category.name"),
                getSelectField(Function.DECIMAL_SUM_GROUP_DISTINCT, "price|category.name")));
        dao.addFilter(filter("price", Operation.LESS_THAN, "5"));
        assertArrayEquals(new Object[]{2L, 1L, 2L, 1L, "10", "10.00"}, (Object[]) dao.performSelect().get(0));
    }

    @Test
    public void groupsByMonthSelectingDate() {
        dao.setEntityClazz(Item.class);
        dao.addGroup(getGroup(getSelectField(Function.MONTH, "made")));
        dao.addField("id", Function.COUNT);
        dao.addOrder(getOrderBy(getSelectField(Function.MONTH, "made"), Direction.asc));
        List<?> rows = dao.performSelect();
        assertEquals(3, rows.size());
        int[] months = {1, 2, 3};
        long[] counts = {2, 1, 2};
        for (int i = 0; i < 3; i++) {
            Object[] row = (Object[]) rows.get(i);
            assertEquals(months[i], LocalDate.fromDateFields((java.util.Date) row[0]).getMonthOfYear());
            assertEquals(counts[i], row[1]);
        }
    }

    @Test
    public void ordersAscendingAndDescending() {
        dao.setEntityClazz(Item.class);
        dao.addField("name", null);
        dao.addOrder(getOrderBy(getSelectField("price"), Direction.DESC));
        dao.addOrder(getOrderBy(getSelectField("name"), Direction.ASC));
        assertEquals(Arrays.asList("saw", "hammer", "apple", "pear", "plum"), dao.performSelect());
    }

    @Test
    public void filtersBetweenDatesAndTimestamps() {
        dao.setEntityClazz(Item.class);
        dao.addField("name", null);
        dao.between("made", new LocalDate(2026, 1, 1), new LocalDate(2026, 1, 31));
        assertEquals(Arrays.asList("apple", "pear"), dao.performSelect());

        LocalDate today = new LocalDate();
        dao.setEntityClazz(Item.class);
        dao.addField("name", null);
        dao.between("createTimestamp", today, today);
        assertEquals(5, dao.performSelect().size());
        dao.setEntityClazz(Item.class);
        dao.addField("name", null);
        dao.between("createTimestamp", today.minusDays(2), today.minusDays(1));
        assertEquals(0, dao.performSelect().size());
    }

    @Test
    public void readsInSessionTimeZone() {
        LocalDateTime[] created = new LocalDateTime[2];
        String[] zones = {"+00:00", "+05:00"};
        for (int i = 0; i < 2; i++) {
            dao.setTimezone(zones[i]);
            dao.setEntityClazz(Item.class);
            dao.addField("createTimestamp", null);
            dao.addFilter(filter("name", Operation.EQUAL, "apple"));
            created[i] = (LocalDateTime) dao.performSelect().get(0);
        }
        assertEquals(5, Hours.hoursBetween(created[0], created[1]).getHours());

        dao.setEntityClazz(Item.class);
        dao.addField("name", null);
        dao.addFilter(filter("made", Operation.EQUAL, "soon"));
        try {
            dao.performSelect();
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(dao.getEntityManager().isOpen());
        EntityManager em = emf.createEntityManager();
        assertEquals("SYSTEM", em.createNativeQuery("SELECT @@session.time_zone").getSingleResult());
        em.close();
    }

    @Test
    public void joinsThroughListAgainInNextQuery() {
        for (int query = 0; query < 2; query++) {
            dao.setEntityClazz(Category.class);
            dao.addGroup(getGroup(getSelectField("name")));
            dao.addField("items.quantity", Function.SUM);
            dao.addOrder(getOrderBy(getSelectField("name"), Direction.ASC));
            List<?> rows = dao.performSelect();
            assertArrayEquals(new Object[]{"Fruit", 5L}, (Object[]) rows.get(0));
            assertArrayEquals(new Object[]{"Tools", 10L}, (Object[]) rows.get(1));
        }
    }
}

/*
 * Exercises CrudProvider against the "rolib" persistence unit, using the sample Category and Item
 * entities. start builds the factory, the provider and the two CrudElements once, and every test
 * shares them, so a test that changes an element must undo the change. emptyTables clears both
 * tables before each test. Entities are created and changed through form value maps built by
 * Example.form and are then read back through the provider. Several tests rely on ids counting
 * from 1 in an empty table, because the next id is the highest stored id plus one.
 */
package com.ro.lib.data.crud;

import static com.ro.lib.data.sample.Example.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ro.lib.data.crud.CrudElement.CrudElementField;
import com.ro.lib.data.sample.Category;
import com.ro.lib.data.sample.Example;
import com.ro.lib.data.sample.Item;
import com.ro.lib.util.ReserveOutException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.persistence.Persistence;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Immutable;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public class CrudProviderTest {
    /**
     * Static and shared by all tests; the elements are fetched once, so tests compare them by
     * identity.
     */
    private static EntityManagerFactory emf;
    private static CrudProvider provider;
    private static CrudElement categories;
    private static CrudElement items;

    @BeforeClass
    public static void start() throws Exception {
        // Keeps locale-dependent text stable for the assertions on "Yes", "02:05 PM" and the
        // parsing of "2:05 PM".
        Locale.setDefault(Locale.ENGLISH);
        emf = Persistence.createEntityManagerFactory("rolib");
        provider = Example.crudProvider(emf);
        categories = provider.getCrudElement(Category.class);
        items = provider.getCrudElement(Item.class);
    }

    @AfterClass
    public static void stop() {
        emf.close();
    }

    @Before
    public void emptyTables() {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        // Items go first because each Item can point to a Category through category and owner.
        em.createQuery("delete from Item").executeUpdate();
        em.createQuery("delete from Category").executeUpdate();
        em.getTransaction().commit();
        em.close();
    }

    /**
     * Creates through the provider and then takes the last listed category, so it depends on
     * getInstances listing rows in creation order. The form's "2:05 PM" becomes LocalTime 14:05.
     */
    private Category createCategory(String name) throws Exception {
        provider.createNewInstance(categories, form("name", name, "active", "true", "kind", "FOOD", "opens", "2:05 PM"), null);
        List<?> all = provider.getInstances(categories);
        return (Category) all.get(all.size() - 1);
    }

    private static List<String> names(List<CrudElementField> fields) {
        List<String> names = new ArrayList<>();
        for (CrudElementField field : fields) {
            names.add(field.getName());
        }
        return names;
    }

    @Test
    public void registersEntitiesByNameAndClass() {
        assertSame(categories, provider.getCrudElement("Category"));
        assertSame(items, provider.getCrudElement("items"));
        assertEquals(Item.class, items.getDomainClass());
        assertNull(provider.getCrudElement("Item"));
    }

    @Test
    public void describesEntityForForms() throws Exception {
        assertEquals(Arrays.asList("name", "active", "opens", "kind", "items"), names(categories.getListFields()));
        assertEquals(Arrays.asList("name", "active", "opens", "kind"), names(categories.getEditFields()));
        assertEquals("id", categories.getIdField().getName());
        Category category = createCategory("Fruit");
        assertEquals("Category Fruit", categories.getInstanceTitle(category));
        assertEquals(category.getId(), categories.getInstanceId(category));
        assertEquals("Kind", categories.getCrudField("kind").getTitle());
    }

    /**
     * An explicit type such as TEXT_AREA, DATE_PICKER or DEFAULT_PARENT wins. Otherwise the Java
     * type decides: text, boolean, select for enums and single relations, multiselect for lists,
     * and none for quantity.
     */
    @Test
    public void editorFollowsTypeThenJavaType() {
        assertEquals("TEXT_AREA", items.getCrudField("name").getEditor());
        assertEquals("DATE_PICKER", items.getCrudField("made").getEditor());
        assertEquals("text", items.getCrudField("price").getEditor());
        assertEquals("none", items.getCrudField("quantity").getEditor());
        assertEquals("select", items.getCrudField("category").getEditor());
        assertEquals("DEFAULT_PARENT", items.getCrudField("owner").getEditor());
        assertEquals("text", categories.getCrudField("name").getEditor());
        assertEquals("boolean", categories.getCrudField("active").getEditor());
        assertEquals("select", categories.getCrudField("kind").getEditor());
        assertEquals("multiselect", categories.getCrudField("items").getEditor());
    }

    @Test
    public void displaysValues() throws Exception {
        Category category = new Category();
        category.setActive(true);
        category.setOpens(new LocalTime(14, 5));
        assertEquals("Yes", categories.getCrudField("active").displayInstanceValue(category));
        assertEquals("02:05 PM", categories.getCrudField("opens").displayInstanceValue(category));
        category.setOpens(null);
        assertEquals("", categories.getCrudField("opens").displayInstanceValue(category));
        Item item = new Item();
        item.setName("saw");
        item.setCategory(category);
        category.setId(7);
        assertEquals("SAW", items.getCrudField("name").displayInstanceValue(item));
        assertEquals(7L, items.getCrudField("category").getInstanceId(item));
        assertNull(items.getCrudField("name").getInstanceId(item));
    }

    @Test
    public void offersSelectOptionsAndValue() throws Exception {
        assertEquals(Arrays.<Object>asList(Category.Kind.FOOD, Category.Kind.GOODS),
                categories.getCrudField("kind").getSelectOptions());
        assertNull(categories.getCrudField("kind").getSelectValue());
        Category category = createCategory("Fruit");
        List<Object> options = items.getCrudField("category").getSelectOptions();
        assertEquals(1, options.size());
        assertEquals(category.getId(), ((Category) options.get(0)).getId());
        assertEquals("id", items.getCrudField("category").getSelectValue());
        assertEquals("id", categories.getCrudField("items").getSelectValue());
        assertTrue(categories.getCrudField("items").isCrudTarget());
        assertTrue(categories.getCrudField("name").getSelectOptions().isEmpty());
    }

    @Test
    public void listsStoredEntities() throws Exception {
        createCategory("Fruit");
        createCategory("Tools");
        assertEquals(2, provider.getInstances(categories).size());
        Page<?> page = provider.getInstances(categories, new PageRequest(1, 1));
        assertEquals(2, page.getTotalElements());
        assertEquals("Tools", ((Category) page.getContent().get(0)).getName());
    }

    @Test
    public void loadsOneByIdText() throws Exception {
        Category category = createCategory("Fruit");
        assertEquals("Fruit", ((Category) provider.getInstance(categories, String.valueOf(category.getId()))).getName());
        assertNull(provider.getInstance(categories, "999"));
        assertTrue(provider.getInstance(categories) instanceof Category);
    }

    @Test
    public void createsFromFormValues() throws Exception {
        Category category = createCategory("Fruit");
        assertTrue(category.isActive());
        assertEquals(Category.Kind.FOOD, category.getKind());
        assertEquals(new LocalTime(14, 5), category.getOpens());
        Category parent = createCategory("Parent");

        Map<String, String[]> values = form("name", "saw", "quantity", "3", "price", "2.5",
                "category", String.valueOf(category.getId()), "owner", "ignored");
        provider.createNewInstance(items, values, parent);
        Item item = (Item) provider.getInstances(items).get(0);
        assertEquals("saw", item.getName());
        assertEquals(3, item.getQuantity());
        assertEquals(2.5, item.getPrice(), 0);
        assertEquals(category.getId(), item.categoryId().longValue());
        assertEquals(parent.getId(), item.getOwner().getId());
    }

    @Test
    public void emptyPrimitiveValueIsZero() throws Exception {
        provider.createNewInstance(items, form("name", "saw", "quantity", ""), null);
        assertEquals(0, ((Item) provider.getInstances(items).get(0)).getQuantity());
    }

    @Test
    public void failuresReachCallerAsDocumented() throws Exception {
        categories.getCrudField("items").setEdit(true);
        categories.setEditFields(null);
        try {
            provider.createNewInstance(categories, form("name", "Fruit", "items", "1"), null);
            fail();
        } catch (ReserveOutException e) {
            assertTrue(e.getMessage().contains("java.util.List"));
        } finally {
            categories.getCrudField("items").setEdit(false);
            categories.setEditFields(null);
        }
        assertTrue(provider.getInstances(categories).isEmpty());

        // The item gets id 1, the first id in the emptied table, which the next calls use.
        provider.createNewInstance(items, form("name", "saw", "quantity", "3"), null);
        try {
            // "many" can't be converted to int, so Spring's ConversionFailedException reaches the
            // caller, and the stored quantity stays 3.
            provider.updateInstance(items, "1", form("quantity", "many"));
            fail();
        } catch (ConversionFailedException expected) {
        }
        assertEquals(3, ((Item) provider.getInstance(items, "1")).getQuantity());
        try {
            // An id text that isn't numeric fails with ReserveOutException.
            provider.removeInstance(items, "one");
            fail();
        } catch (ReserveOutException expected) {
        }
    }

    @Test
    public void updatesFromFormValues() throws Exception {
        Category category = createCategory("Fruit");
        String id = String.valueOf(category.getId());
        Category updated = (Category) provider.updateInstance(categories, id, form("name", "Fresh fruit"));
        assertEquals("Fresh fruit", updated.getName());
        Category loaded = (Category) provider.getInstance(categories, id);
        assertEquals("Fresh fruit", loaded.getName());
        assertTrue(loaded.isActive());
        assertEquals(Category.Kind.FOOD, loaded.getKind());

        // Code is not registered with the provider, so its element is built here, and its row is
        // persisted directly. emptyTables does not touch Code rows.
        CrudElement codes = new CrudElement(Code.class, provider);
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Code code = new Code();
        code.setId("a");
        em.persist(code);
        em.getTransaction().commit();
        em.close();
        provider.updateInstance(codes, "a", form("name", "Fruit code"));
        assertEquals("Fruit code", ((Code) provider.getInstance(codes, "a")).getName());
        assertEquals(1, provider.getInstances(codes).size());
    }

    @Crud
    @Entity
    @Getter
    @Setter
    public static class Code {
        @Id
        private String id;
        @CrudField("Name")
        private String name;
    }

    @Test
    public void markerWithoutValueClearsField() throws Exception {
        Category category = createCategory("Fruit");
        String id = String.valueOf(category.getId());
        Map<String, String[]> values = form("name", "Fruit");
        values.put("_active", new String[0]);
        values.put("_kind", new String[0]);
        provider.updateInstance(categories, id, values);
        Category loaded = (Category) provider.getInstance(categories, id);
        assertFalse(loaded.isActive());
        assertNull(loaded.getKind());
        assertEquals(new LocalTime(14, 5), loaded.getOpens());
    }

    @Test
    public void removesById() throws Exception {
        Category fruit = createCategory("Fruit");
        createCategory("Tools");
        provider.removeInstance(categories, String.valueOf(fruit.getId()));
        assertNull(provider.getInstance(categories, String.valueOf(fruit.getId())));
        assertEquals(1, provider.getInstances(categories).size());
        try {
            provider.removeInstance(categories, "999");
            fail();
        } catch (ReserveOutException expected) {
        }
    }

    @Test
    public void nextIdIsHighestPlusOne() throws Exception {
        assertEquals(1, createCategory("Fruit").getId());
        assertEquals(2, createCategory("Tools").getId());
        provider.removeInstance(categories, "1");
        assertEquals(3, createCategory("Home").getId());

        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(new Category());
        Future<?> concurrent = Executors.newSingleThreadExecutor().submit(() -> createCategory("Garden"));
        // Gives the other thread time to start its create while the transaction is still open.
        Thread.sleep(500);
        em.getTransaction().commit();
        em.close();
        assertEquals(5, ((Category) concurrent.get()).getId());
    }

    @Test
    public void setsTimestamps() throws Exception {
        // One second earlier, so a create timestamp in the same second still counts as after.
        LocalDateTime before = new LocalDateTime().minusSeconds(1);
        Category category = createCategory("Fruit");
        assertTrue(category.getCreateTimestamp().isAfter(before));
        assertEquals(category.getCreateTimestamp(), category.getUpdateTimestamp());
        // Waits over a second, so the update time is later even at one-second resolution.
        Thread.sleep(1100);
        provider.updateInstance(categories, String.valueOf(category.getId()), form("name", "Fresh fruit"));
        Category loaded = (Category) provider.getInstance(categories, String.valueOf(category.getId()));
        assertEquals(category.getCreateTimestamp(), loaded.getCreateTimestamp());
        assertTrue(loaded.getUpdateTimestamp().isAfter(category.getUpdateTimestamp()));
    }

    @Crud(update = true)
    @Immutable
    static class Frozen {
        @Id
        private long id;
    }

    @Crud
    static class TwoIds {
        @Id
        private long id;
        @Id
        private long otherId;
    }

    /**
     * A wrapper Long id must be rejected, with the class name in the message.
     */
    @Crud
    static class WrapperId {
        @Id
        private Long id;
    }

    @Test
    public void checksEntityClasses() {
        CrudElement frozen = new CrudElement(Frozen.class, provider);
        assertFalse(frozen.isUpdatable());
        assertTrue(frozen.isDeletable());
        assertEquals("Frozen", frozen.getName());
        try {
            new CrudElement(TwoIds.class, provider);
            fail();
        } catch (ReserveOutException e) {
            assertTrue(e.getMessage().contains("multiple @Id"));
        }
        try {
            new CrudElement(WrapperId.class, provider);
            fail();
        } catch (ReserveOutException e) {
            assertTrue(e.getMessage().contains(WrapperId.class.getName()));
        }
        try {
            // A class without @Crud must be rejected.
            new CrudElement(String.class, provider);
            fail();
        } catch (ReserveOutException e) {
            assertTrue(e.getMessage().contains("@Crud"));
        }
    }
}

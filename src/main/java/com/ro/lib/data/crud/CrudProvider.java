/*
 * Builds a registry of CrudElement entries from the classes that the scanner finds under
 * basePackage for Crud, and runs generic read, create, update and delete operations on their
 * domain classes. Elements are indexed both by name and by domain class, so callers can reach them
 * either way. Each operation opens its own EntityManager, works through the element's repository,
 * and clears and closes that manager in a finally block, so returned entities are detached.
 * Submitted values come as a map from field name to string arrays and are converted with the
 * ConversionService taken from the bean factory. afterPropertiesSet must run before any lookup,
 * because the maps are created there.
 */
package com.ro.lib.data.crud;

import com.ro.lib.util.ReserveOutException;
import com.ro.lib.util.threading.ClasspathScanner;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.ConversionService;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.util.StringUtils;

/**
 * Equality and hash code use basePackage only, so two providers scanning the same package compare
 * equal.
 */
@Data
@EqualsAndHashCode(of = "basePackage")
public class CrudProvider implements InitializingBean, BeanFactoryAware {

    /**
     * Root package handed to the scanner; it must be set before afterPropertiesSet runs.
     */
    private String basePackage;

    @Autowired
    private EntityManagerFactory entityManagerFactory;

    /**
     * Keyed by CrudElement.getName(); a later element with the same name replaces an earlier one.
     */
    @Getter(AccessLevel.PROTECTED)
    private Map<String, CrudElement> elementMap;
    @Getter(AccessLevel.PROTECTED)
    private Map<Class<?>, CrudElement> classMap;
    /**
     * Lombok still generates the setter, which satisfies BeanFactoryAware, but no getter is
     * exposed.
     */
    @Getter(AccessLevel.NONE)
    private BeanFactory beanFactory;

    public void afterPropertiesSet() throws Exception {
        // ConcurrentHashMap rejects null keys and values, so an element with a null name or domain
        // class makes put throw and stops startup.
        elementMap = new ConcurrentHashMap<String, CrudElement>();
        classMap = new ConcurrentHashMap<Class<?>, CrudElement>();


        ClasspathScanner scanner = new ClasspathScanner();
        List<Class<?>> classes = scanner.scanClasspath(basePackage, Crud.class);

        for (Class<?> crudClass : classes) {
            CrudElement element = new CrudElement(crudClass, this);
            elementMap.put(element.getName(), element);
            classMap.put(element.getDomainClass(), element);
        }
    }

    /**
     * Returns null for an unknown name; the overload below does the same for an unknown class.
     */
    public CrudElement getCrudElement(String name) {
        return elementMap.get(name);
    }

    public CrudElement getCrudElement(Class<?> clazz) {
        return classMap.get(clazz);
    }

    public List<?> getInstances(CrudElement element) {
        // Only the first page of 1000 rows is returned, so any rows beyond 1000 are not included.
        return getInstances(element, new PageRequest(0, 1000)).getContent();
    }

    public Page<?> getInstances(CrudElement element, Pageable pageable) {
        if (element == null) {
            throw new ReserveOutException("CrudElement cannot be null");
        }

        EntityManager em = entityManagerFactory.createEntityManager();

        try {
            // Clearing and closing detaches the returned entities. A failure reaches the caller.
            return element.getRepo(em).findAll(pageable);
        } finally {
            em.clear();
            em.close();
        }
    }

    public Object getInstance(CrudElement element, String id) {
        if (element == null || id == null) {
            throw new ReserveOutException("CrudElement cannot be null");
        }

        ConversionService conversionService = beanFactory.getBean(ConversionService.class);
        // The text id is converted to the id field's type, for example "42" to a Long when the id
        // field is Long; the cast requires the result to be Serializable.
        Serializable serializedId = (Serializable) conversionService.convert(id, element.getIdField().getType());

        EntityManager em = entityManagerFactory.createEntityManager();

        try {
            // An unknown id gives null; a failure reaches the caller.
            return element.getRepo(em).findOne(serializedId);
        } finally {
            em.clear();
            em.close();
        }
    }

    /**
     * Create a new, empty instance of the domain object of the provided CrudElement.
     *
     * @param element The CrudElement corresponding to this class.
     * @return New instance of the domain class of the CrudElement.
     */
    public Object getInstance(CrudElement element) {
        if (element == null) {
            throw new ReserveOutException("CrudElement cannot be null");
        }

        // Reflective no-argument construction; either checked failure is printed and then turned
        // into the ReserveOutException below.
        try {
            return element.getDomainClass().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        throw new ReserveOutException("CrudElement cannot be instantiated");
    }

    public void createNewInstance(CrudElement element, Map<String, String[]> values, Object parentInstance) throws Exception {
        EntityManager em = entityManagerFactory.createEntityManager();
        ConversionService conversionService = beanFactory.getBean(ConversionService.class);

        try {
            Object entity = getInstance(element);

            // Every edit field is set, so a field missing from values, or sent as an empty array,
            // is explicitly set to null.
            for (CrudElement.CrudElementField field : element.getEditFields()) {
                String[] newValues = values.get(field.getName());

                Object value = null;

                if (newValues != null && newValues.length != 0) {
                    // The DEFAULT_PARENT editor takes parentInstance instead of the submitted
                    // text, but only when some value was sent for that field.
                    if (field.getEditor().equals("DEFAULT_PARENT")) {
                        value = parentInstance;
                    } else if (field.isCrud()) {
                        // The first submitted value is the id of the referenced entity, loaded
                        // through its own short-lived manager.
                        value = getInstance(field.getCrudElement(), newValues[0]);
                    } else if (field.isCrudTarget()) {
                        // Fields marked as crud targets cannot be filled from submitted values;
                        // any non-empty submission for one aborts the whole creation.
                        throw new ReserveOutException("Failed to create an instance of %s", field.getField().getType().getName());
                    } else if (field.getField().getType().isPrimitive() && (ArrayUtils.isEmpty(values.get(field.getName())) ||
                            StringUtils.isEmpty(values.get(field.getName())[0]))) {
                        value = null;
                    } else {
                        // The whole string array is passed to the ConversionService, which must
                        // turn it into the field's type.
                        value = conversionService.convert(values.get(field.getName()), field.getField().getType());
                    }
                }

                BeanUtils.setProperty(entity, field.getName(), value);
            }

            em.getTransaction().begin();
            entity = element.getRepo(em).save(entity);
            em.getTransaction().commit();

            // Evicting by class drops every cached entity of that class from the shared cache, not
            // only the one just saved.
            em.getEntityManagerFactory().getCache().evict(entity.getClass());
        } catch (Exception e) {
            // A failure before the transaction began has nothing to roll back; the failure itself
            // is what reaches the caller.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            throw e;
        } finally {
            em.clear();
            em.close();
        }
    }

    public void removeInstance(CrudElement element, String id) {
        EntityManager em = entityManagerFactory.createEntityManager();

        try {
            // The entity is loaded through getInstance's own manager and then deleted through this
            // one.
            Object entity = getInstance(element, id);

            em.getTransaction().begin();
            element.getRepo(em).delete(entity);
            em.getTransaction().commit();

            em.getEntityManagerFactory().getCache().evict(entity.getClass());
        } catch (Exception e) {
            // The failure is printed, rolled back if a transaction is active, and rethrown as a
            // ReserveOutException carrying the exception's text.
            System.out.println(e);
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            throw new ReserveOutException(e + "");
        } finally {
            em.clear();
            em.close();
        }
    }

    public Object updateInstance(CrudElement element, String id, Map<String, String[]> values) throws IllegalAccessException, InvocationTargetException {
        EntityManager em = entityManagerFactory.createEntityManager();
        ConversionService conversionService = beanFactory.getBean(ConversionService.class);

        // This empty instance is kept only when the id field type is none of int, long or String;
        // otherwise it is replaced by the stored entity.
        Object entity = getInstance(element);


        try {
            // The lookup runs in its own short transaction, which is committed before any field is
            // changed.
            em.getTransaction().begin();
            Field idField = element.getIdField();
            // int and long id fields are parsed, and a String id is used as it is; a non-numeric
            // id makes parseInt or parseLong throw.
            if (idField.getType().equals(int.class)) {
                entity = element.getRepo(em).findOne(Integer.parseInt(id));
            } else if (idField.getType().equals(long.class)) {
                entity = element.getRepo(em).findOne(Long.parseLong(id));
            } else if (idField.getType().equals(String.class)) {
                entity = element.getRepo(em).findOne(id);
            }
            em.getTransaction().commit();

            for (CrudElement.CrudElementField field : element.getEditFields()) {
                String[] newValues = values.get(field.getName());

                // A field is touched when its own name or its name with a leading underscore is a
                // key. For example, values {"_active": ["on"]} with no "active" key leaves
                // newValues null, so active is set to null.
                if (values.containsKey(field.getName()) || (values.containsKey("_" + field.getName()))) {
                    Object value = null;

                    if (newValues != null && newValues.length != 0) {
                        if (field.isCrud()) {
                            value = getInstance(field.getCrudElement(), newValues[0]);
                        } else if (field.isCrudTarget()) {
                            throw new ReserveOutException("Failed to create an instance of %s", field.getField().getType().getName());
                        } else if (field.getField().getType().isPrimitive() && (ArrayUtils.isEmpty(values.get(field.getName())) ||
                                StringUtils.isEmpty(values.get(field.getName())[0]))) {
                            value = null;
                        } else {
                            value = conversionService.convert(values.get(field.getName()), field.getField().getType());
                        }
                    }

                    BeanUtils.setProperty(entity, field.getName(), value);
                }


            }

            // The changes are saved in a second transaction on the same manager that loaded the
            // entity.
            em.getTransaction().begin();
            entity = element.getRepo(em).save(entity);
            em.getTransaction().commit();

            em.getEntityManagerFactory().getCache().evict(entity.getClass());

            // The saved entity is returned, but it becomes detached once the finally block clears
            // and closes the manager.
            return entity;
        } catch (Exception e) {
            // Any failure rolls back and reaches the caller.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            throw e;
        } finally {
            em.clear();
            em.close();
        }
    }

}

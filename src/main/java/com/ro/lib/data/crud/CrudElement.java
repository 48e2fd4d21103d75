package com.ro.lib.data.crud;

import com.ro.lib.data.crud.CrudField.FieldsType;
import com.ro.lib.util.ReserveOutException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import lombok.Data;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Immutable;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

@Data
public class CrudElement {
    
    private final Class<?> domainClass;
    private final String name;
    private final boolean updatable;
    private final boolean deletable;
    private final boolean newable;
    private Field idField;
    private final CrudProvider crudProvider;
    private final List<CrudElementField> crudFields;
    
    @Autowired
    private EntityManagerFactory entityManagerFactory;
    
    private transient List<CrudElementField> listFields;
    private transient List<CrudElementField> viewFields;
    private transient List<CrudElementField> editFields;
    

    public CrudElement(Class<?> domainClass, CrudProvider crudProvider) {
        final Crud crud = domainClass.getAnnotation(Crud.class);
        if (crud == null) {
            throw new ReserveOutException(String.format("%s must have the @Crud annotation", domainClass.getName()));
        }
        this.domainClass = domainClass;
        this.name = StringUtils.isNotBlank(crud.name()) ? crud.name() : domainClass.getSimpleName();
        // Hibernate's @Immutable wins over @Crud.update(), so an immutable entity is never
        // updatable whatever the @Crud annotation says.
        this.updatable = domainClass.getAnnotation(Immutable.class) != null ? false : crud.update();
        this.deletable = crud.delete();
        this.newable = crud.addNew();
        this.crudProvider = crudProvider;
        this.crudFields = new ArrayList<>();
        // getDeclaredFields() returns only fields declared on this class, so @CrudField and @Id
        // fields inherited from a superclass are not picked up.
        for(Field field: domainClass.getDeclaredFields()){
            if(field.getAnnotation(CrudField.class) != null){
                crudFields.add(new CrudElementField(field));
            }
            if(field.getAnnotation(javax.persistence.Id.class) != null){
                // Only one @Id field is allowed per class; a second one fails construction.
                if(idField != null){
                    throw new ReserveOutException("%s has multiple @Id annotated fields", domainClass.getName());
                }
                // Only primitive long, primitive int and String ids are accepted; wrapper types
                // such as Long or Integer are rejected here.
                if(field.getType() != long.class && field.getType() != int.class && field.getType() != String.class){
                    throw new ReserveOutException(" The @Id annotated field in %s is not a supported type %s", domainClass.getName(), field.getType());
                }
                idField = field;
            }
        }
        // Every list view of the fields depends on this ordering by @CrudField.order.
        // Collections.sort is stable, so fields with the same order keep the order
        // getDeclaredFields() returned, which the language does not specify. Comparing instead of
        // subtracting avoids int overflow for extreme order values.
        Collections.sort(crudFields, new Comparator<CrudElementField>() {
            @Override
            public int compare(CrudElementField o1, CrudElementField o2) {
                return o1.order < o2.order ? -1 : (o1.order == o2.order ? 0 : 1);
            }
        });
    }
    
    /**
     * A null instance gives null. Otherwise a public no-argument getEntityTitle() is invoked, with
     * toString() as the fallback.
     */
    public Object getInstanceTitle(Object instance) {
        try {
            if (instance == null){
                return null;
            }
            final String titleMethodName = "getEntityTitle";
            Method methodToInvoke = instance.getClass().getMethod(titleMethodName);
            if (methodToInvoke != null){
                return methodToInvoke.invoke(instance);
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            // Failures inside getEntityTitle() arrive as InvocationTargetException and also fall
            // back to toString().
            return instance.toString();
        }
        return instance.toString();
    }
    
    @SuppressWarnings({"rawtypes", "unchecked"})
    public JpaRepository getRepo(EntityManager em){
        // A new repository is built on every call, bound to the given EntityManager.
        return new SimpleJpaRepository<>(domainClass, em);
    }
    
    /**
     * gets the field by name
     * @param fieldName
     * @return CrudElementField for the field or null if not found
     */
    public CrudElementField getCrudField(String fieldName){
        for(CrudElementField f: crudFields){
            // Matches the Java field name exactly and case-sensitively, among @CrudField fields
            // only.
            if(f.name.equals(fieldName)){
                return f;
            }
        }
        return null;
    }
    
    /**
     * Gets the fields specified to be displayed on list view the fields are returned sorted by their order value
     * @return
     */
    public List<CrudElementField> getListFields(){
        // Built once and then cached. The same list instance is returned on every call, so changes
        // made by a caller persist, and it inherits the order of crudFields.
        if(listFields != null){
            return listFields;
        }
        listFields = new ArrayList<>();
        for(CrudElementField f: crudFields){
            if(f.list){
                listFields.add(f);
            }
        }
        return listFields;
    }
    
    /**
     * Gets the fields specified to be displayed on view the fields are returned sorted by their order value
     * @return
     */
    public List<CrudElementField> getViewFields(){
        if(viewFields != null){
            return viewFields;
        }
        viewFields = new ArrayList<>();
        for(CrudElementField f: crudFields){
            if(f.view){
                viewFields.add(f);
            }
        }
        return viewFields;
    }
    
    /**
     * Gets the fields specified to be displayed on edit view the fields are returned sorted by their order value
     * @return
     */
    public List<CrudElementField> getEditFields(){
        if(editFields != null){
            return editFields;
        }
        editFields = new ArrayList<>();
        for(CrudElementField f: crudFields){
            if(f.edit){
                editFields.add(f);
            }
        }
        return editFields;
    }
    
    /**
     * Used to check if an id field is found 
     * @return true or false if an id field was specified
     */
    public boolean hasIdField(){
    	if(idField != null){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Gets the id value of an instance by reflection
     * The @Id annotated field in this class must be of type long or int or String
     * @param instance to reflect on
     * @return object representing the id value of the passed in instance
     * @throws IllegalAccessException 
     * @throws InvocationTargetException 
     * @throws NoSuchMethodException 
     */
    public Object getInstanceId(Object instance) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException{
        // Call only when hasIdField() is true, since idField.getName() throws NullPointerException
        // otherwise. Reads through the property getter, so a readable getter for the id field is
        // needed.
        return PropertyUtils.getProperty(instance, idField.getName());
    }
    
    /**
     * Represents a @CrudField annotated field in a @Crud annotated class
     */
    @Data
    public class CrudElementField{
    	/**
    	 * the actual field to be displayed to the user
    	 */
        private Field field;
        /**
         * The name of the field
         */
        private String name;
        /**
         * The title of the field to be displayed to the user
         */
        private String title;
        /**
         * true if this field will be displayed on the list view
         */
        private boolean list;
        /**
         * true if this field will be displayed on the edit view
         */
        private boolean edit;
        /**
         * true if this field will be displayed on the view view
         */
        private boolean view;
        /**
         * true if this field will be displayed as readonly
         */
        private boolean readOnly;
        /**
         * true if this field is required to have a value
         */
        private boolean required;
        /**
         * the min value a numeric field can accept, 0 if there is no validation annotation
         */
        private int minIntValue;
        /**
         * regex for text fields
         */
        private String regexp;
        /**
         * the default value for this field
         */
        private String defaultValue;
        /**
         * the order of this field this can be used to order this field in relation to other fields
         */
        private int order;
        /**
         * the type of field, drives which editor is used to display the field
         */
        private FieldsType type;
        
        /**
         * Constructs a wrapper for a @CrudField annotated field
         * @param field to take data from
         */
        public CrudElementField(Field field) {
            if(field.getAnnotation(CrudField.class) == null){
                throw new ReserveOutException("Field %s in %s must be annotated with @%s", field.getName(), field.getDeclaringClass().getSimpleName(), CrudField.class.getSimpleName());
            }
            final CrudField annotation = field.getAnnotation(CrudField.class);
            final CrudFieldValidation validationAnnotation = field.getAnnotation(CrudFieldValidation.class);
            this.field = field;
            this.name = field.getName();
            this.title = annotation.value();
            this.list = annotation.list();
            this.edit = annotation.edit();
            this.view = annotation.view();
            this.readOnly = annotation.isReadOnly();
            this.defaultValue = annotation.defaultValue();
            // Without @CrudFieldValidation, required stays false, minIntValue stays 0 and regexp
            // stays null.
            if(validationAnnotation != null){
                this.required = validationAnnotation.isRequired();
                this.minIntValue = validationAnnotation.minIntValue();
                this.regexp = validationAnnotation.regex();
            }
            this.order = annotation.order();
            this.type = annotation.type();
        }
        
        /**
         * tests if this field is or represents a class annotated with @Crud
         * @return
         */
        public boolean isCrud(){
            return isCrudClass(field.getType());
        }
        
        /**
         * tests if this field has a valid generic parameterized type that is annoted with @Crud
         * @return
         */
        public boolean isCrudTarget(){
            return isCrudClass(getCollectionType());
        }
        
        /**
         * Returns the CrudElement for "this" field that if this field is a @Crud annotated class or a parameterized type to a @Crud annotated class
         * @return
         */
        public CrudElement getCrudElement(){
            // A field whose own type is @Crud takes precedence over a collection of a @Crud type.
            if(isCrud()){
                return crudProvider.getCrudElement(field.getType());
            }else if(isCrudTarget()){
                return crudProvider.getCrudElement(getCollectionType());
            }
            return null;
        }
        
        /**
         * Gets the value of this field from the passed in instance
         * @param instance
         * @return
         * @throws IllegalAccessException
         * @throws InvocationTargetException
         * @throws NoSuchMethodException 
         */
        public Object getInstanceValue(Object instance) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException{
            // Reads through the bean getter for the field name, not the field directly.
            return PropertyUtils.getProperty(instance, name);
        }
        
        /**
         * Precedence is a <fieldName>Display() method, then boolean, then LocalTime, then the raw
         * value. A null boolean or time shows as an empty string.
         */
        public Object displayInstanceValue(Object instance) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException{
            // a custom <fieldName>Display() method takes priority
            if (hasDisplayMethod()){
            	return displayFieldValue(instance);
            } else if (isBooleanField()){
            	final Object property = PropertyUtils.getProperty(instance, name);
            	// The cast unboxes a Boolean; primitive booleans arrive boxed from PropertyUtils.
            	return property != null ? (((boolean) property) ? "Yes" : "No") : "";
            } else if (isTimeFiled()){
            	// Twelve-hour clock with an AM/PM marker, e.g. 14:05 prints as "02:05 PM" in an
            	// English locale.
            	DateTimeFormatter dtf = DateTimeFormat.forPattern("hh:mm a");
            	final Object property = PropertyUtils.getProperty(instance, name);
            	return property != null ? dtf.print((LocalTime) property) : "";
            } else {
            	return getInstanceValue(instance);
            }
        }
        
        /**
         * Gets the id of the instance when this field is a @Crud annotated type.
         * A <fieldName>Id() method in the field's declaring class is invoked if present,
         * otherwise the field value is returned.
         * @param instance to invoke the <fieldName>Id() method on
         * @return Object representing the id value, or null if this field is not a @Crud type or the lookup fails
         * @throws IllegalAccessException
         * @throws InvocationTargetException
         * @throws NoSuchMethodException 
         */
        public Object getInstanceId(Object instance) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException{
            // Only @Crud-typed fields yield an id. A public <fieldName>Id() method is preferred
            // over the field value. Any reflection failure, including an exception thrown inside
            // that method or an instance of the wrong class, gives null.
            if(isCrud()){
                try{
                	Method fieldIdMethod = getFieldMethodBySuffix("Id");
                	if (fieldIdMethod != null){
                		return fieldIdMethod.invoke(instance);
                	} else {
                		return getInstanceValue(instance);
                	}
                }catch( IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e){
                    return null;
                }
            }
            return null;
        }
        
        /**
         * tests for an editor to display based on the type of the field
         * if @CrudField.type has been set then it has priority
         * if not then the field type is used
         * @return
         */
        public String getEditor(){
            // Most explicit FieldsType values win over the Java type. DEFAULT_PARENT and ROLE are
            // checked only after the String, Number, Boolean, Enum and Collection checks, so on
            // such fields they are ignored. TEXT and an inferred String both yield lowercase
            // "text".
            Class<?> type = field.getType();
            if(this.type.equals(FieldsType.JSP_TAG)){
            	return "JSP_TAG";
            } else if (this.type.equals(FieldsType.DATE_PICKER)){
            	return "DATE_PICKER";
            } else if (this.type.equals(FieldsType.REPORT_PROPERTIES)){
            	return "REPORT_PROPERTIES";
            } else if (this.type.equals(FieldsType.REPORT_CREATOR)){
            	return "REPORT_CREATOR";
            } else if (this.type.equals(FieldsType.RANGED_VALUES)){
            	return "RANGED_VALUES";
            } else if (this.type.equals(FieldsType.XML_EDITOR)){
            	return "XML_EDITOR";
            } else if (this.type.equals(FieldsType.TEXT_AREA)){
            	return "TEXT_AREA";
            } else if (this.type.equals(FieldsType.TEXT)){
            	return "text";
            } else if (this.type.equals(FieldsType.TIME_PICKER)){
            	return "TIME_PICKER";
            } else if (this.type.equals(FieldsType.INT)){
            	return "INT";
            } else if (this.type.equals(FieldsType.LINK)){
            	return "LINK";
            } else if (this.type.equals(FieldsType.READ_ONLY)){
            	return "READ_ONLY";
            }
            if(String.class.isAssignableFrom(type)){
                return "text";
            }
            // Only boxed numbers match; primitive int or long are not subclasses of Number and
            // fall through to the later checks.
            if(Number.class.isAssignableFrom(type)){
                return "text";
            }
            // boolean.class.isAssignableFrom is true only for the primitive boolean itself.
            if(Boolean.class.isAssignableFrom(type) || boolean.class.isAssignableFrom(type)){
                return "boolean";
            }
            if(Enum.class.isAssignableFrom(type)){
                return "select";
            }
            // Any Collection gets "multiselect" whatever its element type.
            if(Collection.class.isAssignableFrom(type)){
                return "multiselect";
            }
            if(this.type.equals(FieldsType.DEFAULT_PARENT)){
            	return "DEFAULT_PARENT";
            } else if (this.type.equals(FieldsType.ROLE)){
            	return "ROLE";
            }
            // Fields whose type is a @Crud class get a single select populated by
            // getSelectOptions().
            if(isCrudClass(type)){
                return "select";
            }
            return "none";
        }
        
        /**
         * tests if the field for this instance is a boolean or Boolean field
         * the display of the field to the user will be a Yes/ No
         * @return
         */
        public boolean isBooleanField(){
        	Class<?> type = field.getType();
        	if(Boolean.class.isAssignableFrom(type) || boolean.class.isAssignableFrom(type)){
        		return true;
        	}
        	return false;
        }
        
        /**
         * tests if this field is a time field to display as time only hh:mm
         * @return
         */
        public boolean isTimeFiled(){
        	Class<?> type = field.getType();
        	if (LocalTime.class.isAssignableFrom(type)){
        		return true;
        	}
        	return false;
        }
        
        /**
         * tests for the existence of a public no-argument <fieldName>Display() method in the field's declaring class.
         * the *Display() method will have priority when displaying the field
         * @return true or false is there is a *Display() method in the field's declaring class
         */
        public boolean hasDisplayMethod(){
        	if (getFieldMethodBySuffix("Display") != null){
        		return true;
        	}
        	return false;
        }
        
        /**
         * looks up a public no-argument method named <fieldName><methodSuffix> in the field's declaring class
         * @param methodSuffix suffix appended to the field name
         * @return the method to be called if found or null
         */
        public Method getFieldMethodBySuffix(String methodSuffix){
        	Method methodToFind = null;
        	try{
        		String methodName = name + methodSuffix;
        		// getMethod finds only public no-argument methods, including inherited ones. The
        		// lookup runs on the field's declaring class, not on the runtime class of an
        		// instance.
        		methodToFind = field.getDeclaringClass().getMethod(methodName);
        		if(methodToFind != null){
        			return methodToFind;
        		}
        	} catch (NoSuchMethodException | SecurityException | IllegalArgumentException e) {
				return null;
			}
			return null;
        }
        
        /**
         * invokes the <fieldName>Display() method on the instance if present, otherwise returns the field value
         * @param instance to invoke the *Display() method on
         * @return the value of the intance that will be displayed, or an empty string on failure
         */
        public Object displayFieldValue(Object instance){
        	try{
        		Method fieldDisplayMethod = getFieldMethodBySuffix("Display");
            	if (fieldDisplayMethod != null){
            		return fieldDisplayMethod.invoke(instance);
            	} else {
            		return getInstanceValue(instance);
            	}
            }catch( IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e){
                // Any failure to read or invoke is shown as an empty string rather than
                // propagated.
                return "";
            }
        }
        
        /**
         * Tests and returns a list of possible objects for this field. If this field type is an enum then that enum values are returned
         * otherwise if this field is a Collection<Type> of a @Crud type or a @Crud type itself then a list of objects from the CrudProvider is returned
         * otherwise an empty list is returned
         * @return
         * @throws IllegalAccessException
         * @throws InvocationTargetException
         * @throws NoSuchMethodException 
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        public List<Object> getSelectOptions() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException{
            final List<Object> options = new ArrayList<>();
            Class<?> type = field.getType();
            
            // Enum constants come back in declaration order. The collection check comes before the
            // class check so that List<Foo> offers Foo instances.
            if(Enum.class.isAssignableFrom(type)){
                for(Object o: EnumSet.allOf((Class)type)){
                    options.add(o);
                }
            }else if(isCrudCollection() || isCrudClass(type)){
                if(isCrudCollection()){
                    type = getCollectionType();
                }
                CrudElement collectionCrudElement = crudProvider.getCrudElement(type);
                // Without a CrudElement for the target type the options stay empty.
                if(collectionCrudElement != null){
                    for(Object instance: crudProvider.getInstances(collectionCrudElement)){
                        options.add(instance);
                    }
                }
            }
            return options;
        }
        
        /**
         * used to get the select value for this field represents the name of the id field for the field type
         * @return
         * @throws IllegalAccessException
         * @throws InvocationTargetException
         * @throws NoSuchMethodException 
         */
        public String getSelectValue() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException{
            Class<?> type = field.getType();
            if(isCrudCollection() || isCrudClass(type)){
                if(isCrudCollection()){
                    type = getCollectionType();
                }
                // Requires the provider to return an element for the target type and that element
                // to have an @Id field; otherwise this throws NullPointerException.
                return crudProvider.getCrudElement(type).idField.getName();
            }
            return null;
        }
        
        /**
         * gets the generic type of this field if it is a Collection ie List<Foo> spits out Foo, otherwise null
         * @return
         */
        private Class<?> getCollectionType(){
            if(Collection.class.isAssignableFrom(field.getType())) {
                // The field must be declared with a concrete type argument, e.g. List<Foo>. A raw
                // Collection makes getGenericType() return a plain Class, and a wildcard such as
                // List<? extends Foo> is not a Class, so either case throws ClassCastException.
                // Only the first type argument is used.
                ParameterizedType parameterizedType = (ParameterizedType)field.getGenericType();
                return (Class<?>)parameterizedType.getActualTypeArguments()[0];
            }
            return null;
        }
        
        private boolean isCrudCollection(){
            return isCrudClass(getCollectionType());
        }
        
        private boolean isCrudClass(Class<?> clazz){
            // Null-safe, so a non-collection field, whose getCollectionType() is null, simply
            // tests false.
            if(clazz != null && clazz.getAnnotation(Crud.class) != null){
                return true;
            }
            return false;
        }
    }
}

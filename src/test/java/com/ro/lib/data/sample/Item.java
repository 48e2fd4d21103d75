/*
 * Sample JPA entity exposed to the CRUD layer under the name "items"; each @CrudField gives a
 * label, and some also pick a field type such as text area, date picker or default parent. Two
 * many-to-one links point to Category: category, which Category.items maps back to, and owner.
 */
package com.ro.lib.data.sample;

import com.ro.lib.data.BaseEntity;
import com.ro.lib.data.crud.Crud;
import com.ro.lib.data.crud.CrudField;
import com.ro.lib.data.crud.CrudField.FieldsType;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalDate;

@Getter
@Setter
@Entity
@Crud(name = "items")
public class Item extends BaseEntity {
    @Id
    @GeneratedValue(generator = "nextId")
    @GenericGenerator(name = "nextId", strategy = "com.ro.lib.data.NextIdGenerator")
    private long id;
    @CrudField(value = "Name", type = FieldsType.TEXT_AREA)
    private String name;
    @CrudField("Quantity")
    private int quantity;
    @CrudField("Price")
    private Double price;
    @CrudField(value = "Made", type = FieldsType.DATE_PICKER)
    private LocalDate made;
    @CrudField("Category")
    @ManyToOne
    private Category category;
    @CrudField(value = "Owner", type = FieldsType.DEFAULT_PARENT)
    @ManyToOne
    private Category owner;

    /**
     * Throws NullPointerException when name is null; upper-casing uses the default locale.
     */
    public String nameDisplay() {
        return name.toUpperCase();
    }

    /**
     * Returns a boxed Long, so an item with no category yields null instead of 0.
     */
    public Long categoryId() {
        return category == null ? null : category.getId();
    }
}

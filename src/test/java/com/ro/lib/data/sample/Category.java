/*
 * Sample JPA entity that the CRUD layer picks up through @Crud, with each @CrudField giving a
 * label and an order, and ids produced by the NextIdGenerator strategy named in @GenericGenerator.
 * Kind is stored by name, and items is the inverse side of Item.category.
 */
package com.ro.lib.data.sample;

import com.ro.lib.data.BaseEntity;
import com.ro.lib.data.crud.Crud;
import com.ro.lib.data.crud.CrudField;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalTime;

@Getter
@Setter
@Entity
@Crud
public class Category extends BaseEntity {
    public enum Kind { FOOD, GOODS }

    @Id
    @GeneratedValue(generator = "nextId")
    @GenericGenerator(name = "nextId", strategy = "com.ro.lib.data.NextIdGenerator")
    private long id;
    /**
     * The order values differ from declaration order: Name 1, Active 2, Opens 3, Kind 4, Items 5.
     */
    @CrudField(value = "Name", order = 1)
    private String name;
    @CrudField(value = "Kind", order = 4)
    @Enumerated(EnumType.STRING)
    private Kind kind;
    @CrudField(value = "Active", order = 2)
    private boolean active;
    @CrudField(value = "Opens", order = 3)
    private LocalTime opens;
    @CrudField(value = "Items", order = 5, edit = false)
    @OneToMany(mappedBy = "category")
    private List<Item> items;

    /**
     * A null name still yields a title, "Category null", through string concatenation.
     */
    public String getEntityTitle() {
        return "Category " + name;
    }
}

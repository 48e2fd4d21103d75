/*
 * Gives subclass entities creation and update timestamps, which JPA lifecycle callbacks set from
 * the system clock before the first insert and before each update.
 */
package com.ro.lib.data;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.Data;

import org.joda.time.LocalDateTime;

@Data
@MappedSuperclass
public class BaseEntity {
    @Column(name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT 0")
    protected LocalDateTime updateTimestamp;
    @Column(name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    protected LocalDateTime createTimestamp;

    /**
     * The Java values overwrite the column defaults on insert; the two separate clock reads can
     * differ by a millisecond.
     */
    @PrePersist
    public void prePersist() {
        createTimestamp = new LocalDateTime(System.currentTimeMillis());
        updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

    /**
     * Only the update time changes here; the creation time keeps its insert value.
     */
    @PreUpdate
    public void preUpdate() {
        updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }
}

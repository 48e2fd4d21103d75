package com.ro.lib.data;

import java.io.Serializable;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.engine.spi.QueryParameters;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;

public class NextIdGenerator implements IdentifierGenerator {

    @Override
    public Serializable generate(SessionImplementor session, Object object)
            throws HibernateException {
        // The query names the entity by its simple class name.
        String entity = object.getClass().getSimpleName();
        // Next id is the entity's current highest id plus one. Both reads lock what they read until
        // the transaction ends: locking the lowest row first makes a concurrent insert of the same
        // entity wait here, and then read the highest id after this one is stored.
        QueryParameters parameters = new QueryParameters();
        parameters.setLockOptions(new LockOptions(LockMode.PESSIMISTIC_WRITE));
        session.list("select min(a.id) from " + entity + " a", parameters);
        List<?> list = session.list("select coalesce(max(a.id), '0') + 1 from " + entity + " a", parameters);
        // An empty table gives 0 + 1 = 1; a highest id of 41 gives 42.
        return (Serializable) list.get(0);
    }
}

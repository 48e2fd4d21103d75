package com.ro.lib.data;

import java.io.Serializable;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.QueryParameters;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;

public class NextIdGenerator implements IdentifierGenerator {

    @Override
    public Serializable generate(SessionImplementor session, Object object)
            throws HibernateException {
        // The query names the entity by its simple class name.
        String entity = object.getClass().getSimpleName();
        // Next id is the entity's current highest id plus one
        List<?> list = session.list("select coalesce(max(a.id), '0') + 1 from " + entity + " a", new QueryParameters());
        // An empty table gives 0 + 1 = 1; a highest id of 41 gives 42.
        return (Serializable) list.get(0);
    }
}

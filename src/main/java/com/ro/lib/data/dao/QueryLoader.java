package com.ro.lib.data.dao;

import com.ro.lib.util.ReserveOutException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public class QueryLoader implements InitializingBean {

    /**
     * Plain HashMap, filled only in afterPropertiesSet and only read afterwards.
     */
    private Map<Class<?>, ClassDaoQueryRepository> queryMap;
    private Digester digester;

    @Override
    public void afterPropertiesSet() throws Exception {
        queryMap = new HashMap<>();

        Digester digester = new Digester();
        digester.setValidating(false);
        // Do not resolve external entities or DTDs
        digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
        digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        digester.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        digester.addObjectCreate("dao", ClassDaoQueryRepository.class);
        digester.addCallMethod("dao/class", "setClass", 0);
        // The two parameters are filled from the text of the name and sql child elements, in that
        // order.
        digester.addCallMethod("dao/query", "addQuery", 2);
        digester.addCallParam("dao/query/name", 0);
        digester.addCallParam("dao/query/sql", 1);

        // The field must be set before the loop below, because parseClassDaoQueryRepositoryXml
        // parses through this.digester.
        this.digester = digester;

        String daoPattern = "classpath*:queries/*.xml";

        PathMatchingResourcePatternResolver loader = new PathMatchingResourcePatternResolver();
        Resource[] resources = loader.getResources(daoPattern);

        for (Resource resource : resources) {
            if (resource.exists()) {
                try (InputStream is = resource.getInputStream()) {
                    ClassDaoQueryRepository classDaoQueryRepository = parseClassDaoQueryRepositoryXml(is);
                    // If setClass could not load the class, daoClass is null and the repository is
                    // stored under a null key, which HashMap accepts.
                    queryMap.put(classDaoQueryRepository.daoClass, classDaoQueryRepository);
                }
            }
        }
    }

    /**
     * Returns null when either the class or the query name is unknown.
     */
    public String getQuery(Class<?> daoClass, String name) {
        if (queryMap.containsKey(daoClass)) {
            return queryMap.get(daoClass).getDaoQuery(name);
        }
        return null;
    }

    /**
     * IO and SAX failures become ReserveOutException, so a single malformed file stops
     * afterPropertiesSet.
     */
    private ClassDaoQueryRepository parseClassDaoQueryRepositoryXml(InputStream is) {
        try {
            return (ClassDaoQueryRepository) this.digester.parse(is);
        } catch (IOException e) {
            throw new ReserveOutException("Failed to read a query file: %s", e);
        } catch (SAXException e) {
            throw new ReserveOutException("Failed to parse a query file: %s", e);
        }
    }

    public static class ClassDaoQueryRepository {
        private Class<?> daoClass;
        private Map<String, String> queryMap;

        public ClassDaoQueryRepository() {
            queryMap = new HashMap<String, String>();
        }

        /**
         * An unknown class name is printed and leaves daoClass null.
         */
        public void setClass(String className) {
            try {
                daoClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * A repeated query name replaces the earlier SQL.
         */
        public void addQuery(String name, String sql) {
            queryMap.put(name, sql);
        }

        public String getDaoQuery(String name) {
            return queryMap.get(name);
        }
    }
}

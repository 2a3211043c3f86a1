package com.zenvotro.naming;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the collaboration platform's naming context: a table of slash-separated names.
 */
public class Context {

    private Map m_bindings = new ConcurrentHashMap();

    public void bind(String name, Object value) {
        m_bindings.put(name, value);
    }

    public Object lookup(String name) throws NamingException {
        Object value = m_bindings.get(name);
        if (value == null) {
            throw new NamingException("Name not bound: " + name);
        }
        return value;
    }

    /**
     * Enumerates the distinct next path segments of the names bound below name + "/".
     */
    public Enumeration list(String name) {
        String prefix = name + "/";
        Set children = new LinkedHashSet();
        for (Object bound : m_bindings.keySet()) {
            String boundName = (String) bound;
            if (boundName.startsWith(prefix)) {
                children.add(boundName.substring(prefix.length()).split("/")[0]);
            }
        }
        return Collections.enumeration(children);
    }
}

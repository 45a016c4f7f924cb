/*
 * Holds one client's session state for a web application: id, creation and access times, an idle
 * limit and named attributes. A request that finds it again marks it accessed, which also ends its
 * new state. invalidate() asks the owning context to remove it by id.
 */
package com.fensalor.web.container;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * The container's HttpSession.
 */
public class Session implements HttpSession {
    private final String id;
    private final WebContainer context;
    private final long creationTime = System.currentTimeMillis();
    private long lastAccessedTime = creationTime;
    /**
     * Idle limit in seconds; 1800 is 30 minutes.
     */
    private int maxInactiveInterval = 1800;
    private boolean isNew = true;
    /**
     * ConcurrentHashMap rejects null values, so setAttribute turns a null value into a removal.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    Session(String id, WebContainer context) {
        this.id = id;
        this.context = context;
    }

    /**
     * A request found this session again.
     */
    void access() {
        // Once a request has found the session again, isNew stays false.
        isNew = false;
        lastAccessedTime = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public ServletContext getServletContext() {
        return context;
    }

    public void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    @SuppressWarnings("deprecation")
    public javax.servlet.http.HttpSessionContext getSessionContext() {
        return null;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * The value-named methods delegate to the matching attribute methods.
     */
    public Object getValue(String name) {
        return getAttribute(name);
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    public String[] getValueNames() {
        // An array of the names present at the time of the call.
        return attributes.keySet().toArray(new String[0]);
    }

    public void setAttribute(String name, Object value) {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

    public void invalidate() {
        // Removal goes through the context by this session's id.
        context.removeSession(id);
    }

    public boolean isNew() {
        return isNew;
    }
}

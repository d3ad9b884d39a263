package com.ibm.websphere.personalization.applicationObjects.preview;

import com.ibm.websphere.personalization.applicationObjects.RequestApplicationObject;

import java.util.Enumeration;

/**
 * The RequestApplicationObject of a preview: the values the previewer chose are kept
 * in this object and shadow the request attributes and parameters of the live request, which put and remove leave untouched.
 */
public class PreviewRequestApplicationObject extends RequestApplicationObject {

    private final PreviewValues values = new PreviewValues();

    public Object get(String name) {
        Object result = values.get(name);
        return result != null ? result : super.get(name);
    }

    public void put(String name, Object value) {
        values.put(name, value);
    }

    public void remove(String name) {
        values.remove(name);
    }

    /** @return the names of the preview values. */
    public Enumeration keys() {
        return values.keys();
    }
}

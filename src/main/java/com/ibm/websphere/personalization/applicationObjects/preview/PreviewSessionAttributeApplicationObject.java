package com.ibm.websphere.personalization.applicationObjects.preview;

import com.ibm.websphere.personalization.applicationObjects.SessionAttributeApplicationObject;

import java.util.Enumeration;

/**
 * The SessionAttributeApplicationObject of a preview: the values the previewer chose are kept
 * in this object and shadow the attributes of the live session, which put and remove leave untouched.
 */
public class PreviewSessionAttributeApplicationObject extends SessionAttributeApplicationObject {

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

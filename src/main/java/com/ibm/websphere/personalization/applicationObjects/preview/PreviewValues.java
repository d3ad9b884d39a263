package com.ibm.websphere.personalization.applicationObjects.preview;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The values a previewer chose for a preview application object.  They are
 * kept here, apart from the live request and session, and shadow them.
 */
class PreviewValues {

    private final Hashtable values = new Hashtable();

    /** @return the preview value of name, or null. */
    Object get(String name) {
        return values.get(name);
    }

    /** Sets the preview value of name; a null value removes it. */
    void put(String name, Object value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    void remove(String name) {
        values.remove(name);
    }

    Enumeration keys() {
        return values.keys();
    }
}

/*
 * Holds a name, a context key and a class name that describe one application object, with a getter
 * and setter for each. Identity rests on the name alone: equals compares only names, so key and
 * class name play no part in it.
 */
package com.ibm.websphere.personalization.applicationObjects;

public class ApplicationObjectImpl implements ApplicationObject {

    private String name;
    private String key;
    private String className;

    public ApplicationObjectImpl(String name, String contextKey, String className) {
        this.name = name;
        key = contextKey;
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.websphere.personalization.applicationObjects.ApplicationObject#getContextKey()
     */
    public String getContextKey() {
        return key;
    }

    public void setContextKey(String contextKey) {
        key = contextKey;
    }

    public String getApplicationObjectName() {
        return name;
    }

    public void setApplicationObjectName(String objectName) {
        this.name = objectName;
    }

    /**
     * Requires a non-empty name and a non-null key; class name is not checked, so an object with a
     * null class name still passes.
     */
    public boolean isValid() {
        return (name != null && name.length() > 0 && key != null && name != null);

    }

    public boolean equals(Object o) {
        // Null or any other type yields false, since instanceof is false for null.
        boolean result = o instanceof ApplicationObjectImpl;

        if (result) {
            ApplicationObjectImpl that = (ApplicationObjectImpl) o;
            // Two null names are equal; for example "A" and "A" match even with different keys,
            // but null and "A" do not.
            result = (name == null && that.getApplicationObjectName() == null)
                    || (name != null && name.equals(that.getApplicationObjectName()));
        }
        return result;
    }

    public String toString() {
        StringBuffer result = new StringBuffer("ApplicationObject: ");
        // Gives e.g. "ApplicationObject: name=x, key=y, class=z", with "null" printed for unset
        // fields.
        result.append("name=").append(name).append(", key=").append(key).append(
                                                                                ", class=").append(className);
        return result.toString();
    }

    public static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5724-E76 and 5724-E77, (C) Copyright IBM "
            + "Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or "
            + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

}

// Stand-in for the recommendation engine's item key class (not served to this project).
package com.ibm.wcp.analysis.likeminds;

/**
 * An item (resource id within a resource collection) that recommendations start from.
 */
public class PznLmItem {

    private final String id;
    private final String collectionName;

    public PznLmItem(String id, String collectionName) {
        this.id = id;
        this.collectionName = collectionName;
    }

    public String getId() {
        return id;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String toString() {
        return collectionName + ":" + id;
    }
}

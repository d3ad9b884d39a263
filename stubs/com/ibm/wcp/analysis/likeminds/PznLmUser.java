// Stand-in for the recommendation engine's user key class (not served to this project).
package com.ibm.wcp.analysis.likeminds;

/**
 * The user that recommendations are made for.
 */
public class PznLmUser {

    private final String userName;

    public PznLmUser(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public String toString() {
        return "PznLmUser(" + userName + ")";
    }
}

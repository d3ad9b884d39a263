// Stand-in for the recommendation engine's client interface (not served to this project): the
// members the recommendation rule interpreter calls, implemented by LMRecommendContent here.
package com.ibm.wcp.analysis.likeminds;

/**
 * Asks the recommendation engine for the items to recommend to a user.
 */
public interface ILMRecommendContent {

    /** Sets how failures are handled: the runtime's exception handling scheme. */
    void setExceptionStrategy(String strategy);

    /** Restricts the recommendations by the values of the named filter. */
    void addFilter(String name, String[] values);

    /** Restricts the recommendations by the value of the named filter. */
    void addFilter(String name, String value);

    /**
     * Returns the recommendations, best first, one row each:
     * [0] item id (String), [1] score, [2] confidence, [3] ratability, [4] rating,
     * [5] average rating (Doubles).
     *
     * @param user the user to recommend to
     * @param itemContext the items the recommendations start from
     * @param category not used (null)
     * @param limit the most rows to return, or -1 for all
     * @param collection the resource collection of the items
     * @param engine the engine: engActivity, engPreference, engSampleItmAffinity, ...
     * @param includeOnlyIds when not empty, the only ids that may be recommended
     */
    Object[][] getRecommendations(PznLmUser user, PznLmItem[] itemContext, String category, int limit,
                                  String collection, String engine, String[] includeOnlyIds);
}

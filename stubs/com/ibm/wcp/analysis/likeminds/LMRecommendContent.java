// Stand-in for the recommendation engine's client (not served to this project). It has no
// ratings store: it recommends from the ids it is handed (the include-only ids, or else the
// context items), scored from those ids, the user and the engine, so each user gets a stable
// order of their own and items the context names more often rank higher.
package com.ibm.wcp.analysis.likeminds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scores each candidate id as (number of context items with that id in the collection) plus
 * the user's affinity to it, a number in [0,1) computed from the user name, the engine and the
 * id. Rows come best first (ties by id); a filter keeps only the candidate ids it lists.
 */
public class LMRecommendContent implements ILMRecommendContent {

    private String exceptionStrategy = "";
    private final Map filters = new LinkedHashMap();

    public LMRecommendContent() {
    }

    public void setExceptionStrategy(String strategy) {
        this.exceptionStrategy = strategy == null ? "" : strategy;
    }

    public void addFilter(String name, String[] values) {
        filters.put(name, new HashSet(Arrays.asList(values)));
    }

    public void addFilter(String name, String value) {
        addFilter(name, new String[] {value});
    }

    public Object[][] getRecommendations(PznLmUser user, PznLmItem[] itemContext, String category, int limit,
                                         String collection, String engine, String[] includeOnlyIds) {
        if (user == null || user.getUserName() == null) {
            IllegalArgumentException e = new IllegalArgumentException("No user to recommend to");
            if (exceptionStrategy.indexOf("rethrow") >= 0)
                throw e;
            System.err.println("LMRecommendContent: " + e.getMessage());
            return new Object[0][];
        }
        // context counts per id, for the items of the requested collection
        Map contextCount = new LinkedHashMap();
        for (int i = 0; itemContext != null && i < itemContext.length; i++) {
            PznLmItem item = itemContext[i];
            if (item == null || item.getId() == null)
                continue;
            if (collection != null && item.getCollectionName() != null && !collection.equals(item.getCollectionName()))
                continue;
            Integer n = (Integer) contextCount.get(item.getId());
            contextCount.put(item.getId(), Integer.valueOf(n == null ? 1 : n.intValue() + 1));
        }
        Set candidates = new HashSet();
        if (includeOnlyIds != null && includeOnlyIds.length > 0)
            candidates.addAll(Arrays.asList(includeOnlyIds));
        else
            candidates.addAll(contextCount.keySet());
        candidates.remove(null);
        for (Iterator it = filters.values().iterator(); it.hasNext();)
            candidates.retainAll((Set) it.next());

        final Map score = new LinkedHashMap();
        final Map affinity = new LinkedHashMap();
        for (Iterator it = candidates.iterator(); it.hasNext();) {
            String id = (String) it.next();
            double a = affinity(user.getUserName(), engine, id);
            Integer n = (Integer) contextCount.get(id);
            affinity.put(id, new Double(a));
            score.put(id, new Double((n == null ? 0 : n.intValue()) + a));
        }
        List ranked = new ArrayList(candidates);
        Collections.sort(ranked, new Comparator() {
            public int compare(Object o1, Object o2) {
                int c = ((Double) score.get(o2)).compareTo((Double) score.get(o1));
                return c != 0 ? c : ((String) o1).compareTo((String) o2);
            }
        });
        if (limit > -1 && ranked.size() > limit)
            ranked = ranked.subList(0, limit);

        Object[][] rows = new Object[ranked.size()][];
        double ratingSum = 0;
        for (int i = 0; i < rows.length; i++) {
            String id = (String) ranked.get(i);
            double s = ((Double) score.get(id)).doubleValue();
            double rating = 1 + 4 * (s / (1 + s));
            ratingSum += rating;
            rows[i] = new Object[] {id, new Double(s), affinity.get(id), new Double(1.0 / (i + 1)), new Double(rating), null};
        }
        for (int i = 0; i < rows.length; i++)
            rows[i][5] = new Double(ratingSum / rows.length);
        return rows;
    }

    /** A number in [0,1) that depends only on the user, the engine and the id. */
    private static double affinity(String user, String engine, String id) {
        int h = (user + '\u0000' + engine + '\u0000' + id).hashCode();
        h ^= (h >>> 16);
        h *= 0x45d9f3b;
        h ^= (h >>> 16);
        return (h & 0x7fffffff) / (double) (1L << 31);
    }
}

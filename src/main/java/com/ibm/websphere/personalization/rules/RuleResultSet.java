package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.resources.Resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The ordered results of a rule, each entry held once. {@link #values()} is the live backing
 * list, so sorting or shuffling it reorders the set itself.
 */
public class RuleResultSet implements Serializable {

  private final ArrayList values = new ArrayList();

  public RuleResultSet() {
  }

  public int size() {
    return values.size();
  }

  public Object get(int index) {
    return values.get(index);
  }

  /**
   * Adds the entry unless the set holds it already, by the rule of {@link #remove(Object)}.
   */
  public void add(Object value) {
    for (int i = 0; i < values.size(); i++) {
      if (sameEntry(values.get(i), value)) return;
    }
    values.add(value);
  }

  public void addAll(Collection c) {
    for (Iterator i = c.iterator(); i.hasNext();) {
      add(i.next());
    }
  }

  public Object remove(int index) {
    return values.remove(index);
  }

  /**
   * Removes every entry equal to the given one. Resources of the same class with the same id
   * count as equal, because each firing of a rule reads its resources anew.
   * @return true if an entry was removed.
   */
  public boolean remove(Object value) {
    boolean removed = false;
    for (int i = values.size() - 1; i >= 0; i--) {
      if (sameEntry(values.get(i), value)) {
        values.remove(i);
        removed = true;
      }
    }
    return removed;
  }

  private static boolean sameEntry(Object a, Object b) {
    if (a == null || b == null) return a == b;
    if (a.equals(b)) return true;
    if (a instanceof Resource && b instanceof Resource && a.getClass() == b.getClass()) {
      String id = ((Resource)a).getId();
      return id != null && id.equals(((Resource)b).getId());
    }
    return false;
  }

  public Object[] toArray() {
    return values.toArray();
  }

  /**
   * Keeps the first n entries; a negative n keeps everything.
   */
  public void limit(int n) {
    if (n < 0) return;
    while (values.size() > n) {
      values.remove(values.size() - 1);
    }
  }

  /**
   * @return the live list behind this set.
   */
  public ArrayList values() {
    return values;
  }

  public String toString() {
    return "RuleResultSet" + values;
  }
}

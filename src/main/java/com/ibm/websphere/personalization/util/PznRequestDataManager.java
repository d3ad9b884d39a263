/*
 * Gives each thread its own Hashtable of request data, held in one static ThreadLocal, and lets
 * nested requests on a thread stack their maps. initRequest must come before clearRequest.
 * initRequest installs a map tagged with the request's hashCode and links any map already on the
 * thread under PREV_MAP. clearRequest hands the current map to the shared ClearRequestTask and
 * puts the previous map back. The task parks discarded maps, guarded by CLEAR_REQUEST_LOCK, so a
 * later initRequest with the same hash code can reuse one, and a background thread drops parked
 * maps after CLEAR_TIMEOUT.
 */
package com.ibm.websphere.personalization.util;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.context.PersonalizationContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.workmanager.Task;
import com.ibm.websphere.personalization.workmanager.ThreadAdapter;
import com.ibm.websphere.personalization.workmanager.ThreadAdapterException;
import com.ibm.websphere.personalization.workmanager.ThreadFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class PznRequestDataManager
{
  private static final Logger log = LogFactory.getLog(PznRequestDataManager.class);

  private static final String COPYRIGHT = "Licensed Materials - Property of Acme Software, 5724-E76 and 5724-E77, (C) Copyright Acme Software 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.";

  /**
   * Holds a configuration key, not a value: the static block looks this key up to get the work
   * manager name, so with no settings both lookups fall back to their defaults.
   */
  private static final String REQUESTMANAGER_WORKMANAGER_KEY = PersConfig.getString("requestManager.workmanager.key", "scheduler.workManager");

  private static ThreadFactory threadFactory;

  private static ThreadLocal threadData;

  static
  {
    try {
      threadFactory = new ThreadFactory(PersConfig.getString(REQUESTMANAGER_WORKMANAGER_KEY, "wm/Default"));
    }
    catch (ThreadAdapterException e)
    {
      log.error(PznRequestDataManager.class.getName(), "<static init>", "No thread manager", e);
      // The class still loads without a work manager, and thread-local storage keeps working.
      threadFactory = null;
    }

    threadData = new ThreadLocal();
  }
  private static final String NODE_CACHE = PznRequestDataManager.class.getName() + ".nodeCache";

  /**
   * The single instance has no fields of its own, because all state sits in static fields and the
   * ThreadLocal.
   */
  private static PznRequestDataManager MANAGER = new PznRequestDataManager();

  /**
   * Keys of the entries the manager keeps in a request's data map.
   */
  private static final String REQUEST_ID = "pzn.rdm.rid";

  /**
   * Set when a map is parked and removed when the map is reused; the cleanup pass ages parked maps
   * by it.
   */
  private static final String CLEAR_TIME = "pzn.rdm.cleartime";

  /**
   * Holds an Exception created only when debug logging is on, which records the call stack of the
   * initRequest that set up the map.
   */
  private static final String INIT_STACK = "pzn.rdm.initstack";

  /**
   * Points to the map that was on the thread before a nested initRequest, so clearRequest can
   * restore it.
   */
  private static final String PREV_MAP = "pzn.rd.prevmap";

  private static ClearRequestTask CLEAR_TASK = new ClearRequestTask();
  private static Object CLEAR_REQUEST_LOCK = new Object();
  /**
   * Milliseconds a parked map is kept; the static block below overwrites this starting value.
   */
  static long CLEAR_TIMEOUT = 10000L;

  public static PznRequestDataManager getInstance()
  {
    return MANAGER;
  }

  private ThreadLocal getThreadLocal()
  {
    return threadData;
  }

  static {
    try {
      // The setting is in seconds, so the default "10" gives 10 * 1000 = 10000 ms, and a value
      // that does not parse as a whole number falls back to the same 10000 ms.
      CLEAR_TIMEOUT = Long.parseLong(PersConfig.getString("rulesEngine.requestCacheTimeout", "10")) * 1000L;
    }
    catch (Exception e)
    {
      CLEAR_TIMEOUT = 10000L;
    }
  }

  // Keeps discarded request maps so a returning request can reuse them until they time out.
  static class ClearRequestTask
    implements Task
  {
    Hashtable discardMap = new Hashtable();
    boolean released = false;
    boolean running = false;

    public ClearRequestTask()
    {
    }

    /**
     * Each pass sleeps, then drops, under the lock, every parked map whose CLEAR_TIME plus
     * CLEAR_TIMEOUT is already past. The loop ends when the table is empty or release was called.
     * With the default 10000 ms timeout, a map parked just after a pass fails the next check and
     * goes on the one after, so it can stay up to about 20 seconds.
     */
    public void run()
    {
      this.running = true;
      // Clears a release flag left from an earlier run, so that a restarted task loops again.
      this.released = false;

      while ((this.running) && (!this.released))
      {
        try
        {
          // The pause is a fixed ten seconds, whatever CLEAR_TIMEOUT is; an interrupt only ends it
          // early.
          Thread.sleep(10000L);
        }
        catch (InterruptedException e)
        {
        }

        if (PznRequestDataManager.log.isDebugEnabled()) {
          PznRequestDataManager.log.debug("run", "ClearRequestTask examining discarded list");
        }

        synchronized (PznRequestDataManager.CLEAR_REQUEST_LOCK)
        {
          // Keys are collected first and removed afterwards, because removing entries while
          // walking the Hashtable's keySet iterator would throw ConcurrentModificationException.
          ArrayList discardList = new ArrayList();
          Iterator rids = this.discardMap.keySet().iterator();
          while (rids.hasNext())
          {
            Object rid = rids.next();
            Hashtable map = (Hashtable)this.discardMap.get(rid);
            Long clearTimeObj = (Long)map.get(CLEAR_TIME);

            if (clearTimeObj == null) {
              discardList.add(rid);
              continue;
            }

            long clearTime = clearTimeObj.longValue();

            if (clearTime + PznRequestDataManager.CLEAR_TIMEOUT < System.currentTimeMillis()) {
              discardList.add(rid);
            }
          }

          rids = discardList.iterator();
          while (rids.hasNext()) {
            Object rid = rids.next();
            this.discardMap.remove(rid);
          }

          // An empty table lets the thread end; the next discardMap call starts a new one.
          if (this.discardMap.isEmpty()) {
            this.running = false;
          }
        }
      }

      if (PznRequestDataManager.log.isDebugEnabled())
        PznRequestDataManager.log.debug("run", "ClearRequestTask completed run released: " + this.released + " running: " + this.running);
    }

    public boolean isRunning()
    {
      return (this.running) && (!this.released);
    }

    /**
     * Parks a finished map under its REQUEST_ID, and a second map with the same id replaces the
     * first. A map with no REQUEST_ID, such as one created lazily by getLocalThreadData, is
     * emptied instead of parked.
     */
    public void discardMap(Hashtable map)
    {
      if (this.discardMap == null) {
        return;
      }

      Object rid = map.get(REQUEST_ID);

      if (rid == null)
      {
        map.clear();
        return;
      }

      map.put(CLEAR_TIME, new Long(System.currentTimeMillis()));

      synchronized (PznRequestDataManager.CLEAR_REQUEST_LOCK)
      {
        this.discardMap.put(rid, map);

        if (!isRunning()) {
          ThreadAdapter adapter = PznRequestDataManager.threadFactory.createThreadAdapter(this);
          try
          {
            adapter.start();
          }
          catch (ThreadAdapterException e)
          {
            PznRequestDataManager.log.error(PznRequestDataManager.class.getName(), "clearRequest", "Unable to start clear request thread", e);
          }
        }
      }
    }

    /**
     * Only sets the flag; the loop sees it after its current sleep, so the thread can run for up
     * to ten more seconds.
     */
    public void release()
    {
      if (PznRequestDataManager.log.isDebugEnabled()) {
        PznRequestDataManager.log.debug("run", "ClearRequestTask released");
      }

      this.released = true;
    }

    public Hashtable getDiscardMap() {
      return this.discardMap;
    }
  }

  /**
   * A thread with no map gets an empty one here, which has no REQUEST_ID and is therefore just
   * cleared. A null PREV_MAP leaves the ThreadLocal empty, so the next access starts a fresh map.
   */
  private void discardCurrentMap()
  {
    Hashtable discardMap = getLocalThreadData();
    Hashtable prevMap = (Hashtable)getLocalThreadData().get(PREV_MAP);

    CLEAR_TASK.discardMap(discardMap);
    getThreadLocal().set(prevMap);
  }

  /**
   * Reclaims, under the lock, the parked map keyed by this request's hashCode, so the cleanup pass
   * cannot drop it at the same moment; otherwise returns a new empty map.
   */
  private Hashtable fetchMap(HttpServletRequest request)
  {
    Integer rid = new Integer(request.hashCode());
    Hashtable discardMap = CLEAR_TASK.getDiscardMap();

    Hashtable map = null;
    synchronized (CLEAR_REQUEST_LOCK)
    {
      map = (Hashtable)discardMap.remove(rid);
    }

    if (map != null)
      map.remove(CLEAR_TIME);
    else {
      map = new Hashtable();
    }

    return map;
  }

  /**
   * Always returns true. Storing the hashCode as REQUEST_ID is what later lets clearRequest park
   * the map rather than empty it.
   */
  public boolean initRequest(HttpServletRequest request)
  {
    Hashtable ldata = (Hashtable)getThreadLocal().get();

    Hashtable data = null;

    if (ldata != null) {
      if (log.isDebugEnabled()) {
        log.debug("initRequest", "Initializing with previous map");
      }

      data = fetchMap(request);
      data.put(PREV_MAP, ldata);
      getThreadLocal().set(data);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("initRequest", "Initializing with new map");
      }
      data = fetchMap(request);
      // A parked map that served a nested request has no enclosing request now.
      data.remove(PREV_MAP);

      getThreadLocal().set(data);
    }

    if (log.isDebugEnabled()) {
      data.put(INIT_STACK, new Exception("PznRequestDataManager initialized"));
    }

    data.put(REQUEST_ID, new Integer(request.hashCode()));

    // The returned context is not kept here.
    PersonalizationContext.getRequestContext(request);

    return true;
  }

  public void clearRequest()
  {
    if (log.isDebugEnabled()) {
      log.debug("clearRequest", "Clearing current request");
    }

    discardCurrentMap();
  }

  public Hashtable getNodeCache()
  {
    return getLocalNodeCache();
  }

  /**
   * The cache lives inside the thread's current map, so it is swapped out on a nested initRequest
   * and parked or cleared along with that map.
   */
  public static Hashtable getLocalNodeCache()
  {
    Hashtable nodeCache = (Hashtable)getLocalThreadData().get(NODE_CACHE);

    if (nodeCache == null) {
      if (log.isDebugEnabled()) {
        log.debug("getLocalNodeCache", "Resetting thread cache");
      }
      nodeCache = new Hashtable();
      getLocalThreadData().put(NODE_CACHE, nodeCache);
    }

    return nodeCache;
  }

  public Hashtable getThreadData()
  {
    return getLocalThreadData();
  }

  /**
   * Callers never get null. A map created here counts as the enclosing map if initRequest later
   * runs on this thread, and it becomes that request's PREV_MAP.
   */
  public static Hashtable getLocalThreadData()
  {
    Hashtable data = (Hashtable)getInstance().getThreadLocal().get();

    if (data == null) {
      data = new Hashtable();

      if (log.isDebugEnabled()) {
        log.debug("getLocalThreadData", "Initializing local table");
      }

      getInstance().getThreadLocal().set(data);
    }

    return data;
  }
}

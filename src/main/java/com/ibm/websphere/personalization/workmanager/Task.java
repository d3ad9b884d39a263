package com.ibm.websphere.personalization.workmanager;

/**
 * A unit of background work run on a thread from a {@link ThreadFactory}.
 * {@link #release()} asks a running task to end as soon as it can.
 */
public interface Task extends Runnable {

    /** Asks the task to stop. */
    void release();
}

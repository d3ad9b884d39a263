package com.ibm.websphere.personalization.workmanager;

/**
 * Runs one {@link Task} on its own daemon thread.
 */
public class ThreadAdapter {

    private final Thread thread;

    ThreadAdapter(Task task, String name) {
        thread = new Thread(task, name);
        thread.setDaemon(true);
    }

    /**
     * Starts the task.
     * @throws ThreadAdapterException if the thread was already started.
     */
    public void start() throws ThreadAdapterException {
        try {
            thread.start();
        } catch (IllegalThreadStateException e) {
            throw new ThreadAdapterException("Thread " + thread.getName() + " was already started", e);
        }
    }
}

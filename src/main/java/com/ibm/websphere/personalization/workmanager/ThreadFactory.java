package com.ibm.websphere.personalization.workmanager;

/**
 * Creates the background threads of the personalization runtime for a
 * named work manager.  Outside an application server the work is run on
 * plain daemon threads named after the work manager.
 */
public class ThreadFactory {

    private final String workManagerName;

    private int count = 0;

    /**
     * @param workManagerName the JNDI name of the work manager.
     * @throws ThreadAdapterException if no work manager name is given.
     */
    public ThreadFactory(String workManagerName) throws ThreadAdapterException {
        if (workManagerName == null || workManagerName.trim().length() == 0) {
            throw new ThreadAdapterException("No work manager name given");
        }
        this.workManagerName = workManagerName.trim();
    }

    /**
     * @param task the work to run.
     * @return an adapter that runs the task when started.
     */
    public synchronized ThreadAdapter createThreadAdapter(Task task) {
        count++;
        return new ThreadAdapter(task, workManagerName + "-" + count);
    }
}

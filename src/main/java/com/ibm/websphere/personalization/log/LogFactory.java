package com.ibm.websphere.personalization.log;

/**
 * Hands out the loggers of the personalization runtime: one per class, plus
 * the profiling log (timings of rules and queries) and the evaluation log
 * (the outcome of profiler conditions).
 */
public class LogFactory {

    /** The name of the profiling log. */
    public static final String PROFILING_LOG = "com.ibm.websphere.personalization.profiling";

    /** The name of the evaluation log. */
    public static final String EVALUATION_LOG = "com.ibm.websphere.personalization.evaluation";

    private LogFactory() {
    }

    /**
     * @param cls the class that logs.
     * @return the logger named after the class.
     */
    public static Logger getLog(Class cls) {
        return new Logger(cls.getName());
    }

    /** @return the profiling log. */
    public static Logger getProfilingLog() {
        return new Logger(PROFILING_LOG);
    }

    /** @return the evaluation log. */
    public static Logger getEvaluationLog() {
        return new Logger(EVALUATION_LOG);
    }
}

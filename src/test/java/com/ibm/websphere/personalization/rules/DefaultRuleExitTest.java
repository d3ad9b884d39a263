/*
 * Runs a rule scenario inside a separate URLClassLoader built from the test class path, so
 * RuleTrigger and PersConfig are loaded again after the default rule exit setting is made. The
 * Scenario class runs in that loader and does four things in order: it names GoldFilterExit as the
 * default exit, registers that loader's H2 driver, fills the test database and fires two rules. It
 * returns the content ids of both rules, followed by the rule/user pairs that the exit recorded.
 * GoldFilterExit renames one rule before it runs and removes resources whose audience is gold from
 * the results.
 */
package com.ibm.websphere.personalization.rules;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.RuleExit;
import com.ibm.websphere.personalization.RuleTrigger;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.testdb.TestDatabase;

import java.net.URL;
import java.sql.Driver;
import java.sql.DriverManager;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The rule exit named by rulesEngine.defaultRuleExit. RuleTrigger reads that setting once, when
 * it loads, so the scenario runs in a class loader of its own, where RuleTrigger loads after the
 * setting is made.
 */
public class DefaultRuleExitTest {

    /** Records the rules it sees, fires EngineAllContent for the alias EngineExitAlias and drops gold content. */
    public static class GoldFilterExit implements RuleExit {
        /**
         * Static in each loaded copy of the class, so only the copy in the fresh loader is filled,
         * and it starts empty for the scenario.
         */
        static final List<String> SEEN = new ArrayList<String>();

        public void aboutToExecuteRule(RuleTrigger ruleTrigger, RequestContext requestContext) {
            SEEN.add(ruleTrigger.getRuleName() + "/" + requestContext.getRequestUsername());
            // The pair is recorded before the rename, so SEEN holds EngineExitAlias/alice while
            // the engine runs EngineAllContent.
            if ("EngineExitAlias".equals(ruleTrigger.getRuleName()))
                ruleTrigger.setRuleName("EngineAllContent");
        }

        /**
         * Keeps the input order and only drops items. Every result must be a Resource or the cast
         * throws ClassCastException.
         */
        public Object[] getFilteredResults(RuleTrigger ruleTrigger, RequestContext requestContext, Object[] results) {
            List<Object> kept = new ArrayList<Object>();
            for (Object o : results)
                if (!"gold".equals(((Resource) o).get("audience")))
                    kept.add(o);
            return kept.toArray();
        }
    }

    /** Runs in the fresh class loader: fires two rules with the default exit set. */
    public static class Scenario implements Callable<List<String>> {
        public List<String> call() throws Exception {
            // Must happen before anything in this loader touches RuleTrigger, which reads the
            // setting once when it loads.
            PersConfig.setString(PersConfig.DEFAULT_RULE_EXIT_KEY, GoldFilterExit.class.getName());
            PersConfig.setString("rulesRepository.file", "rules/engine-repository.xml");
            // this loader's H2 driver, registered for the scenario only
            Driver driver = (Driver) Class.forName("org.h2.Driver").getMethod("load").invoke(null);
            try {
                TestDatabase.setUp();
                List<String> out = new ArrayList<String>();
                // The RuleEngineJobsTest helpers are also loaded by the fresh loader, so they
                // build triggers of that loader's RuleTrigger.
                out.addAll(RuleEngineJobsTest.ids(RuleEngineJobsTest.trigger("EngineExitAlias", "alice").getContent()));
                out.addAll(RuleEngineJobsTest.ids(RuleEngineJobsTest.trigger("EngineInterestContent", "bob").getContent()));
                out.addAll(GoldFilterExit.SEEN);
                return out;
            } finally {
                // Deregistered even when the scenario fails, so the driver of this throwaway
                // loader does not stay registered.
                DriverManager.deregisterDriver(driver);
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void defaultRuleExitSeesTheRuleAndFiltersItsResults() throws Exception {
        List<URL> urls = new ArrayList<URL>();
        // Turns each class path entry into a URL, so the new loader sees the same classes as the
        // test.
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator))
            urls.add(new java.io.File(entry).toURI().toURL());
        // With the system loader's parent as the parent, application classes are not found through
        // delegation and are defined again by the new loader.
        ClassLoader parent = ClassLoader.getSystemClassLoader().getParent();
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), parent)) {
            // Lookups through the context class loader resolve in the fresh loader during the
            // scenario; the previous loader is restored in finally.
            thread.setContextClassLoader(loader);
            Callable<List<String>> scenario =
                (Callable<List<String>>) loader.loadClass(Scenario.class.getName()).newInstance();
            // For alice, EngineAllContent's six items lose the gold ones and give c1,c3,c5,c6. For
            // bob, EngineInterestContent's c3,c4 gives c3. The two recorded pairs come last, in
            // firing order.
            assertEquals(asList("c1", "c3", "c5", "c6", "c3",
                "EngineExitAlias/alice", "EngineInterestContent/bob"), scenario.call());
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}

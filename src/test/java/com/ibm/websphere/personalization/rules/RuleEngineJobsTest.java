/*
 * Fires recommendation, e-mail, custom action, audit and error-handling rules of
 * rules/engine-repository.xml through RuleTrigger. Before each test, the settings in KEYS are
 * saved, the repository and the rethrow_exception scheme are set, and the resource cache is
 * emptied; after each test, the settings are restored and the cache emptied again. Recommendation
 * tests compare rule results with a direct call to LMRecommendContent for the same user context.
 * The e-mail test runs local SMTP and HTTP servers on free loopback ports. The other tests check
 * the audit file, the custom action class, and how unknown or self-referencing rules fail.
 */
package com.ibm.websphere.personalization.rules;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ibm.wcp.analysis.likeminds.LMRecommendContent;
import com.ibm.wcp.analysis.likeminds.PznLmItem;
import com.ibm.wcp.analysis.likeminds.PznLmUser;
import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RuleTrigger;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.resources.cache.CacheManager;
import com.ibm.websphere.personalization.testdb.TestDatabase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The recommendation, e-mail and custom action rules, the audit log and the error handling of
 * RuleTrigger, each fired through RuleTrigger.setRuleName on a rule of
 * rules/engine-repository.xml, through the executor that RuleTrigger creates.
 */
public class RuleEngineJobsTest {

    /**
     * These are every setting the tests change, saved and restored around each test because
     * PersConfig is shared by all tests in the run.
     */
    private static final String[] KEYS = {"rulesRepository.file", "rulesEngine.exceptionHandling", "pzn.installRoot",
        "mail.smtp.host", "mail.smtp.port", "email.contentServer.port", "engineTest.customItems"};
    private static final List<String> ALL = asList("c1", "c2", "c3", "c4", "c5", "c6");
    /**
     * Gives each user's interest items. They are the context passed to the recommender and also
     * the expected results of EngineInterestContent.
     */
    private static final Map<String, List<String>> INTEREST = new HashMap<String, List<String>>();
    static {
        INTEREST.put("alice", asList("c1", "c2"));
        INTEREST.put("bob", asList("c3", "c4"));
    }

    /**
     * Holds whatever getString returned, including null for an unset key, and restore writes it
     * back unchanged.
     */
    private final Map<String, String> saved = new HashMap<String, String>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void database() {
        TestDatabase.setUp();
    }

    @Before
    public void settings() {
        for (String key : KEYS)
            saved.put(key, PersConfig.getString(key));
        PersConfig.setString("rulesRepository.file", "rules/engine-repository.xml");
        PersConfig.setString("rulesEngine.exceptionHandling", "rethrow_exception");
        // Emptying the cache before each test and again after it keeps cached results from
        // crossing between tests.
        CacheManager.invalidate();
    }

    @After
    public void restore() {
        for (String key : KEYS)
            PersConfig.setString(key, saved.get(key));
        CacheManager.invalidate();
    }

    static RuleTrigger trigger(String ruleName, String user) {
        return InterpreterRulesTest.trigger(ruleName, user);
    }

    static List<String> ids(Object[] content) {
        List<String> ids = new ArrayList<String>();
        for (Object o : content)
            ids.add(((Resource) o).getId());
        return ids;
    }

    /** What the engine recommends to the user from the rules' ids, best first. */
    private static Object[][] engine(String user, int limit) {
        List<PznLmItem> context = new ArrayList<PznLmItem>();
        for (String id : INTEREST.get(user))
            context.add(new PznLmItem(id, "content"));
        return new LMRecommendContent().getRecommendations(new PznLmUser(user), context.toArray(new PznLmItem[0]),
            null, limit, "content", "engActivity", ALL.toArray(new String[0]));
    }

    private static List<String> column0(Object[][] rows) {
        List<String> ids = new ArrayList<String>();
        for (Object[] row : rows)
            ids.add((String) row[0]);
        return ids;
    }

    @Test
    public void rankedRecommendationKeepsTheEngineOrder() throws Throwable {
        List<List<String>> orders = new ArrayList<List<String>>();
        for (String user : asList("alice", "bob")) {
            Object[][] rows = engine(user, -1);
            Object[] content = trigger("EngineRecommendRanked", user).getRuleResults();
            // The rule must return the engine's items in the same order and copy each row's score
            // and average rating onto the matching resource.
            assertEquals(user, column0(rows), ids(content));
            for (int i = 0; i < rows.length; i++) {
                assertEquals(rows[i][1], ((Resource) content[i]).get("ibmpersonalization:dyn.lm.score"));
                assertEquals(rows[i][5], ((Resource) content[i]).get("ibmpersonalization:dyn.lm.avgrating"));
            }
            orders.add(ids(content));
        }
        // Alice and bob have different interest items, so their ranked orders must differ.
        assertNotEquals(orders.get(0), orders.get(1));
    }

    @Test
    public void randomRecommendationShufflesTheEngineTopItems() throws Throwable {
        // Bob's top four from the engine. The random rule must always return exactly these four,
        // in varying order across thirty runs.
        Set<String> top = new HashSet<String>(column0(engine("bob", 4)));
        Set<List<String>> orders = new HashSet<List<String>>();
        for (int i = 0; i < 30; i++) {
            List<String> ids = ids(trigger("EngineRecommendRandom", "bob").getRuleResults());
            assertEquals(top, new HashSet<String>(ids));
            assertEquals(4, ids.size());
            orders.add(ids);
        }
        assertTrue(orders.size() > 1);
    }

    @Test
    public void emailRuleSendsTheMessageOfEachUser() throws Throwable {
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        int smtpPort;
        // Binding port 0 picks a free loopback port, and the socket is closed again so GreenMail
        // can bind it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            smtpPort = s.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(smtpPort, loopback, ServerSetup.PROTOCOL_SMTP));
        HttpServer content = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Serves the text that the e-mail rule fetches as its message body.
        content.createContext("/pzn/welcome.txt", exchange -> {
            byte[] body = "Welcome to the new season.".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        smtp.start();
        content.start();
        try {
            PersConfig.setString("mail.smtp.host", loopback);
            PersConfig.setString("mail.smtp.port", String.valueOf(smtpPort));
            PersConfig.setString("email.contentServer.port", String.valueOf(content.getAddress().getPort()));
            for (String user : asList("alice", "bob")) {
                Object[] result = trigger("EngineWelcomeMail", user).getRuleResults();
                assertEquals(1, result.length);
                MimeMessage[] received = smtp.getReceivedMessages();
                // The latest message's subject, lower-cased, is the user's name; the subjects
                // themselves are Alice and Bob.
                assertEquals(user, received[received.length - 1].getSubject().toLowerCase());
            }
            MimeMessage[] sent = smtp.getReceivedMessages();
            assertEquals(4, sent.length); // one a recipient: to and cc, for each user
            Set<String> subjects = new HashSet<String>();
            for (MimeMessage m : sent) {
                subjects.add(m.getSubject());
                assertEquals("news@example.org", m.getFrom()[0].toString());
                assertEquals("members@example.org", m.getRecipients(Message.RecipientType.TO)[0].toString());
                assertEquals("editors@example.org", m.getRecipients(Message.RecipientType.CC)[0].toString());
                assertEquals("Welcome to the new season.", String.valueOf(m.getContent()).trim());
            }
            assertEquals(new HashSet<String>(asList("Alice", "Bob")), subjects);

            // an invalid recipient fails the rule, and nothing is sent
            try {
                // trigger() lets the AddressException through unwrapped under rethrow_exception.
                // The count staying at 4 shows that no message went out.
                trigger("EngineBadMail", "alice").trigger();
                fail("invalid recipient accepted");
            } catch (javax.mail.internet.AddressException expected) {
            }
            assertEquals(4, smtp.getReceivedMessages().length);
        } finally {
            content.stop(0);
            smtp.stop();
        }
    }

    /** The custom action of rule EngineCustom: the items of a setting, read when it is set up. */
    public static class SettingListAction implements ICustomAction {
        private Object[] items;

        public void initializeRuleParameters() {
            items = PersConfig.getString("engineTest.customItems", "").split(",");
        }

        public Object[] runRule() {
            // Returns a copy, so a caller that changes the array does not alter later results.
            return items.clone();
        }
    }

    @Test
    public void customActionRuleRunsTheClassItNames() throws Throwable {
        PersConfig.setString("engineTest.customItems", "c5,c2");
        for (String user : asList("alice", "bob"))
            assertEquals(asList("c5", "c2"), asList(trigger("EngineCustom", user).getRuleResults()));
        try {
            // A class that cannot be found surfaces as ClassNotFoundException, not wrapped.
            trigger("EngineMissingCustom", "alice").trigger();
            fail("missing custom action class accepted");
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void auditLogHoldsRuleUserAndDate() throws Throwable {
        // The audit file is written under the install root, as audit/PznAudit_<user>_<rule>.xml.
        PersConfig.setString("pzn.installRoot", folder.getRoot().getPath());
        for (String user : asList("alice", "bob")) {
            RuleTrigger trigger = trigger("EngineInterestContent", user);
            trigger.setAudit(true);
            // The as-of date string appears verbatim as dateUsed in the audit file.
            trigger.setAsOfDate("2026-07-01-10.30");
            assertEquals(INTEREST.get(user), ids(trigger.getRuleResults()));
            File log = new File(folder.getRoot(), "audit/PznAudit_" + user + "_EngineInterestContent.xml");
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("ruleName=\"EngineInterestContent\" userId=\"" + user
                + "\" dateUsed=\"2026-07-01-10.30\""));
        }
    }

    @Test
    public void exceptionSettingAndShowErrorDecideWhatAnUnknownRuleThrows() throws Throwable {
        try {
            // Under rethrow_exception, an unknown rule throws a PersonalizationException whose
            // message names the rule.
            trigger("EngineNoSuchRule", "alice").trigger();
            fail("unknown rule accepted");
        } catch (PersonalizationException expected) {
            assertTrue(expected.getMessage().contains("EngineNoSuchRule"));
        }

        PersConfig.setString("rulesEngine.exceptionHandling", "logMessage_stderr");
        RuleTrigger shown = trigger("EngineNoSuchRule", "alice");
        // With logMessage_stderr, showError makes trigger throw an IllegalStateException that
        // wraps the PersonalizationException.
        shown.setShowError(true);
        try {
            shown.trigger();
            fail("error not shown");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getCause() instanceof PersonalizationException);
        }

        RuleTrigger quiet = trigger("EngineNoSuchRule", "alice");
        // Without showError, the same failure is only logged, and the trigger returns no results.
        quiet.trigger();
        assertEquals(0, quiet.getRuleResults().length);
    }

    @Test
    public void ruleReferencingItselfFails() throws Throwable {
        try {
            // The rule refers to itself, and the engine stops with a recursion error instead of
            // looping.
            trigger("EngineSelfProfiler", "alice").getProfiles();
            fail("recursion accepted");
        } catch (PersonalizationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Recursive rule invocation"));
        }
    }

    @Test
    public void emptyResultAndMaxAvailableItems() throws Throwable {
        RuleTrigger none = trigger("EngineNoContent", "carol");
        assertEquals(0, none.getRuleResults().length);
        assertEquals("content", none.getContentResourceCollectionName());
        // An empty result reports 0 available items but still names the content collection.
        assertEquals(0, none.getMaxAvailableItems());

        RuleTrigger all = trigger("EngineAllContent", "carol");
        assertEquals(ALL, ids(all.getRuleResults()));
        assertEquals(6, all.getMaxAvailableItems());
        // A second call returns the same six items in the same order.
        assertEquals(ALL, ids(all.getRuleResults()));
        // counted first, the content is still the rule's
        RuleTrigger counted = trigger("EngineAllContent", "carol");
        // Counting before fetching does not change what getContent returns.
        assertEquals(6, counted.getMaxAvailableItems());
        assertEquals(ALL, ids(counted.getContent()));
    }

    @Test
    public void recommendationForAVisitorWithNoNameIsEmpty() throws Throwable {
        assertTrue(trigger("EngineRecommendFromAll", "alice").getRuleResults().length > 0);
        // With a null user name, the recommendation is empty, while a named user gets items.
        assertEquals(0, trigger("EngineRecommendFromAll", null).getRuleResults().length);
    }
}

/*
 * Each test points the repository at rules/rules-repository.xml and uses rethrow_exception. It
 * then builds a RuleTrigger for a rule and a user, and compares the profiles or the comma-joined
 * ids of the returned resources with their expected order. The tests cover profilers that
 * reference one another, select rules with arithmetic, sorting, limits and random order, an
 * include-only rule, bindings that merge their actions' results, and a content domain that cannot
 * sort. Several tests fire a rule twice, because the first run compiles the rule and later runs
 * use the compiled form.
 */
package com.ibm.websphere.personalization.rules;

import static org.junit.Assert.*;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.PznRequestObjectImplementor;
import com.ibm.websphere.personalization.RuleTrigger;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.testdb.TableDomain;
import com.ibm.websphere.personalization.testdb.TestDatabase;
import com.ibm.websphere.query.base.IOrderBy;
import com.ibm.websphere.query.base.Query;
import com.ibm.websphere.query.base.QueryException;
import com.ibm.websphere.query.base.SelectQuery;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Profiler, select, post-filter and binding rules of src/test/resources/rules/rules-repository.xml,
 * fired through RuleTrigger for users of the test database whose attributes differ.
 */
public class InterpreterRulesTest {

	@Before
	public void setUp() {
		// The database is set up before every test, so each test starts from it whatever an
		// earlier test registered.
		TestDatabase.setUp();
		PersConfig.setString("rulesRepository.file", "rules/rules-repository.xml");
		// Rule failures reach the test as exceptions, which the null-town case below relies on.
		PersConfig.setString("rulesEngine.exceptionHandling", "rethrow_exception");
	}

	/**
	 * The user is passed only as the pzn.userName request attribute. RuleEngineJobsTest shares
	 * this helper.
	 */
	static RuleTrigger trigger(String rule, String user) {
		PznRequestObjectImplementor request = new PznRequestObjectImplementor();
		request.setRequestAttribute("pzn.userName", user);
		RuleTrigger trigger = new RuleTrigger();
		trigger.setRuleName(rule);
		trigger.setRequest(request);
		return trigger;
	}

	/**
	 * Joins ids with commas and no trailing separator, so "c2,c1" means exactly two items in that
	 * order; an empty array gives an empty string.
	 */
	static String ids(Object[] resources) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resources.length; i++) {
			sb.append(i == 0 ? "" : ",").append(((Resource) resources[i]).getId());
		}
		return sb.toString();
	}

	/**
	 * Goes through getRuleResults, while several tests call getContent; the asserted ids are the
	 * same either way.
	 */
	private static String content(String rule, String user) throws Throwable {
		return ids(trigger(rule, user).getRuleResults());
	}

	@Test
	public void profilerClassifiesEachUserAndTheSecondRunIsCompiled() throws Throwable {
		RuleTrigger alice = trigger("StatusProfiler", "alice");
		assertArrayEquals(new String[] { "Gold" }, alice.getProfiles());
		assertTrue(alice.isProfiledAs("Gold"));
		assertFalse(alice.isProfiledAs("Young"));

		// compiled on the first run, the cached interpreter answers from its compiled form
		PznXMLProfilerInterpreter interpreter = (PznXMLProfilerInterpreter)
			new RuntimeRuleExecutor().getInterpreter(null, "StatusProfiler", new HashMap(), alice.getContext());
		assertTrue(interpreter.ruleElement instanceof CompiledRuleElementContainer);

		RuleTrigger bob = trigger("StatusProfiler", "bob");
		assertEquals("Young", bob.getProfile(0));
		assertArrayEquals(new String[] { "Young" }, bob.getClassifications());
		// arithmetic and a nested or-group: 52 + 10 > 60, and Rome
		RuleTrigger carol = trigger("StatusProfiler", "carol");
		// Carol matches two profiles, and they come back in this order.
		assertArrayEquals(new String[] { "Gold", "RomanSenior" }, carol.getProfiles());
		assertTrue(carol.isProfiledAsAll(new String[] { "Gold", "RomanSenior" }));
		assertFalse(carol.isProfiledAsAll(new String[] { "Gold", "Young" }));
		assertTrue(carol.isProfiledAsAny(new String[] { "Young", "RomanSenior" }));
		assertFalse(carol.isProfiledAsAny(new String[] { "Young", "Regular" }));
		// Firing for alice again after other users still gives only Gold, so one user's profiles
		// do not carry over to the next.
		assertArrayEquals(new String[] { "Gold" }, trigger("StatusProfiler", "alice").getProfiles());
	}

	@Test
	public void profilerReferencesAnotherProfilerAndFallsBackToOtherwise() throws Throwable {
		// The first pass compiles InterestProfiler and the second uses the compiled form; both
		// must agree.
		for (int run = 0; run < 2; run++) {
			assertEquals("VipFan", trigger("InterestProfiler", "alice").getProfile(0));
			assertEquals("Musician", trigger("InterestProfiler", "bob").getProfile(0));
			// Carol matches no profile, so only the otherwise value Other is returned.
			assertArrayEquals(new String[] { "Other" }, trigger("InterestProfiler", "carol").getProfiles());
		}
	}

	/**
	 * The interests go in as an array. The town is set only when given, so a null town leaves the
	 * attribute unset.
	 */
	private static RuleTrigger visit(String user, String town, String... interests) {
		RuleTrigger trigger = trigger("VisitProfiler", user);
		trigger.getContext().setRequestAttribute("interests", interests);
		if (town != null)
			trigger.getContext().setRequestAttribute("town", town);
		return trigger;
	}

	@Test
	public void profilerComparesEachListValueAndSeveralRightOperandsOnTheFirstAndCompiledRuns() throws Throwable {
		for (int run = 0; run < 2; run++) {
			// one of the interests is music, so NoMusic does not hold; bob lives in Rome
			assertArrayEquals(new String[] { "Local" }, visit("bob", "Paris", "news", "music").getProfiles());
			RuleTrigger none = visit("alice", "Oslo", "music");
			// With no profile matched, getProfiles returns null rather than an empty array.
			assertNull(none.getProfiles());
			assertFalse(none.isProfiledAsAll(new String[] { "Local" }));
			// Holds for an empty array, because there is nothing that must match.
			assertTrue(none.isProfiledAsAll(new String[0]));
		}
		// a later right operand that is null is rejected by the compiled run as by the first
		try {
			// Runs after two passes, so the rule is already compiled here.
			visit("alice", null, "news").getProfiles();
			fail("null town accepted");
		} catch (PersonalizationException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("rightOperands evaluates to null"));
		}
	}

	@Test
	public void selectRuleUsesContentAndUserAttributes() throws Throwable {
		RuleTrigger alice = trigger("InterestContent", "alice");
		// Alice's items come back as c2 then c1, in the rule's own sort order.
		assertEquals("c2,c1", ids(alice.getContent()));
		assertEquals("content", alice.getContentResourceCollectionName());
		assertEquals("c3", content("InterestContent", "bob"));
		assertEquals("c5", content("InterestContent", "carol"));

		// the same rule sorted by the categorization instead
		RuleTrigger byTitle = trigger("InterestContent", "alice");
		byTitle.setCategorization("title", false, true);
		// The categorization replaces the rule's order, and sorting by title gives c1,c2.
		assertEquals("c1,c2", ids(byTitle.getContent()));
	}

	@Test
	public void selectRuleWithArithmeticSortAndLimit() throws Throwable {
		// price * 2 < age, dearest first, at most 3
		assertEquals("c3,c1,c6", content("Affordable", "alice"));
		assertEquals("c6,c5", content("Affordable", "bob"));
		RuleTrigger paged = trigger("Affordable", "bob");
		paged.getContent();
		// Two cached items is the whole result, which is why all items count as cached.
		assertEquals(2, paged.getCachedItems());
		assertTrue(paged.getAllItemsCached());
	}

	@Test
	public void selectRuleInRandomOrderKeepsTheLimit() throws Throwable {
		Set orders = new HashSet();
		for (int i = 0; i < 20; i++) {
			Object[] items = trigger("RandomFour", "bob").getContent();
			assertEquals(4, items.length);
			// Turning the split ids into a set checks that no item repeats within the four.
			assertEquals(4, new HashSet(Arrays.asList(ids(items).split(","))).size());
			orders.add(ids(items));
		}
		// Across twenty runs, at least two different orders must appear, or the order is not
		// random.
		assertTrue("always " + orders, orders.size() > 1);
	}

	@Test
	public void selectRuleForOneResourceAndThroughAnIncludeOnlyRule() throws Throwable {
		assertEquals("c4", content("ConcertItem", "alice"));
		// everything by priority and title, then only audience all or the user's status
		assertEquals("c4,c2,c3,c1,c5", content("ForMyAudience", "alice"));
		assertEquals("c3,c1,c6,c5", content("ForMyAudience", "bob"));
	}

	@Test
	public void bindingRunsTheActionsOfTheMatchedProfiles() throws Throwable {
		// VipFan / Musician: InterestContent; always Outlook (c6); gold audience excluded
		assertEquals("c1,c6", content("HomeBinding", "alice"));
		assertEquals("c3,c6", content("HomeBinding", "bob"));
		// Other: the otherwise action Headline (c5)
		RuleTrigger carol = trigger("HomeBinding", "carol");
		// Carol matches only the otherwise profile, so Headline (c5) comes first, followed by the
		// unconditional Outlook (c6).
		assertEquals("c5,c6", ids(carol.getContent()));
	}

	@Test
	public void bindingListsAnItemTwoActionsReturnOnce() throws Throwable {
		// InterestContent (c2,c1) and always Affordable (c3,c1,c6)
		assertEquals("c2,c1,c3,c6", content("OverlapBinding", "alice"));
	}

	/** An application's domain over the content table that cannot sort: rows in store order. */
	public static class UnsortedContent extends TableDomain {
		public UnsortedContent() {
			super("CONTENT", "id", "title", "category", "audience", "priority", "price", "published");
		}

		/**
		 * Answering false for every ordering makes the engine sort the rows itself.
		 */
		public boolean orderBySupported(IOrderBy orderBy) {
			return false;
		}

		protected List<Resource> run(Query query, boolean limited) throws QueryException {
			// Only the predicate is copied, so any ordering on the incoming query is dropped and
			// rows come back in store order.
			SelectQuery unsorted = new SelectQuery();
			unsorted.setPredicate(query.getPredicate());
			return super.run(unsorted, limited);
		}
	}

	@Test
	public void selectRuleOverADomainThatCannotSortIsSortedInMemory() throws Throwable {
		// Replaces the content domain. TestDatabase.setUp runs before each test, so other tests do
		// not see this domain.
		TestDatabase.register("content", UnsortedContent.class);
		// Even with an unsorted store, the result is the same c2,c1 as in the sorted case, so the
		// order comes from the in-memory sort.
		assertEquals("c2,c1", content("InterestContent", "alice"));
	}

	@Test
	public void bindingSortsByCategoryAscendingThenPriceDescending() throws Throwable {
		// Category decides first, and price breaks ties with the dearest item first.
		assertEquals("c4,c3,c5,c2", content("SortedBinding", "alice"));
		assertEquals("c3,c6,c5,c1", content("SortedBinding", "bob"));
	}

	@Test
	public void selectRuleWithArithmeticOperands() throws Throwable {
		// price < age - 20, with no page size or at most 2
		assertEquals("c5,c6,c1", content("Bargains", "alice"));
		RuleTrigger paged = trigger("Bargains", "alice");
		// The page size is a string request attribute. With a value of 2, the three bargains are
		// cut to the first two.
		paged.getContext().setRequestAttribute("pageSize", "2");
		assertEquals("c5,c6", ids(paged.getRuleResults()));
	}
}

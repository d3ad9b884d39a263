/*
 * Fires content spots through RuleTrigger with a content spot name and no rule name, against a
 * test database and a campaign repository file. The tests check which campaign and mapped rule are
 * chosen, in what order the campaigns come, and how scope, preview, cascading, caching and
 * feedback logging affect the result. Shared state is the PersConfig settings and the CacheManager
 * caches. These are reset before and after every test. The mapping cache timeout is set to 0 for
 * the whole class and restored at the end. A test may also write a trimmed copy of the repository
 * and point the settings at it.
 */
package com.ibm.websphere.personalization.campaigns;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PznRequestObjectImplementor;
import com.ibm.websphere.personalization.RuleTrigger;
import com.ibm.websphere.personalization.campaigns.web.RuleMappingImpl;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.resources.cache.CacheManager;
import com.ibm.websphere.personalization.service.ServiceManager;
import com.ibm.websphere.personalization.service.feedback.IFeedbackService;
import com.ibm.websphere.personalization.testdb.TestDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import host.feedback.RecordingFeedbackService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Content spots fired as a web page fires them: a RuleTrigger with a content spot name and no
 * rule name, whose rule comes from the campaigns and rule mappings of
 * rules/campaign-repository.xml. The session's split number is set where a test needs a given
 * mapping: with the home spot's splits 1:3, numbers below 0.25 pick sports, the others music.
 */
public class CampaignContentSpotTest {

	private static final String REPOSITORY_KEY = "rulesRepository.file";
	private static final String REPOSITORY = "rules/campaign-repository.xml";
	/**
	 * Session attribute holding the split number. When it is absent, firing a spot draws a number
	 * and stores it there.
	 */
	private static final String SPLIT_NUMBER = "com.ibm.wcp.triggerNumber";
	/** With no mapping cache timeout the repository hands over every mapping of the spot, dated
	 * ones included, and CampaignsFinder alone filters them by date. */
	private static final String MAPPING_TIMEOUT_KEY = "rulesEngine.cache.timeout.ibmpznnt:ruleMappings";
	/**
	 * Value saved before the class runs, restored afterwards.
	 */
	private static String mappingTimeout;
	/**
	 * Content ids returned by the sports, music and news rules in the test database.
	 */
	private static final List<String> SPORTS = asList("c1", "c2");
	private static final List<String> MUSIC = asList("c3", "c4");
	private static final List<String> NEWS = asList("c5", "c6");

	/**
	 * Holds trimmed repository copies and deletes them after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void database() {
		TestDatabase.setUp();
		// Falls back to CacheManager.defaultTimeoutString, so the value restored later is never
		// null.
		mappingTimeout = PersConfig.getString(MAPPING_TIMEOUT_KEY, CacheManager.defaultTimeoutString);
		PersConfig.setString(MAPPING_TIMEOUT_KEY, "0");
	}

	@AfterClass
	public static void settings() {
		PersConfig.setString(MAPPING_TIMEOUT_KEY, mappingTimeout);
	}

	@Before
	@After
	public void repository() {
		// Runs both before and after each test. The shipped repository is restored and the caches
		// are dropped, so neither a trimmed copy nor cached mappings carry over to another test.
		PersConfig.setString(REPOSITORY_KEY, REPOSITORY);
		CacheManager.invalidate();
	}

	/** A new session (and its first request), with the given split number if not null. */
	private static PznRequestObjectImplementor session(Double splitNumber) {
		PznRequestObjectImplementor request = new PznRequestObjectImplementor();
		// Left unset when null, so RuleTrigger draws a number itself.
		if (splitNumber != null)
			request.setSessionAttribute(SPLIT_NUMBER, splitNumber);
		return request;
	}

	private static RuleTrigger spot(String spotName, PznRequestObjectImplementor request) {
		RuleTrigger spot = new RuleTrigger();
		spot.setContentSpotName(spotName);
		spot.setRequest(request);
		return spot;
	}

	private static List<String> ids(Object[] content) {
		List<String> ids = new ArrayList<String>();
		// Null content gives an empty list.
		for (int i = 0; content != null && i < content.length; i++)
			ids.add(((Resource) content[i]).getId());
		return ids;
	}

	/** Points the settings at a copy of the repository without the given one-line elements. */
	private void useRepositoryWithout(String... elements) throws Exception {
		InputStream in = getClass().getResourceAsStream("/" + REPOSITORY);
		String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		for (String element : elements)
			xml = xml.replaceAll("(?m)^\\s*<" + element + " .*/>$", "");
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		// Settings now name the copy, but cached campaigns and mappings are still served until
		// CacheManager.invalidate runs.
		PersConfig.setString(REPOSITORY_KEY, file.getPath());
	}

	// The expired mapping (split 1000), the expired and future campaigns (priority 0),
	// the lower-priority Winter and the other scope's mapping would each change the result.
	@Test
	public void spotFiresTheSplitChosenMappingOfTheBestActiveCampaign() {
		RuleTrigger low = spot("HomeSpot", session(0.2));
		// 0.2 is below the 0.25 threshold of the 1:3 splits, so sports is chosen.
		assertEquals(SPORTS, ids(low.getContent()));
		assertEquals("Spring", low.getCampaignName());
		assertEquals("SportsContent", low.getRuleName());
		// 0.3 is at or above 0.25, so music is chosen.
		assertEquals(MUSIC, ids(spot("HomeSpot", session(0.3)).getContent()));

		PznRequestObjectImplementor drawn = session(null);
		List<String> first = ids(spot("HomeSpot", drawn).getContent());
		Double kept = (Double) drawn.getSessionAttribute(SPLIT_NUMBER);
		assertNotNull("the drawn split number is kept for the session", kept);
		// The drawn number picks the mapping by the same 0.25 threshold.
		assertEquals(kept < 0.25 ? SPORTS : MUSIC, first);
		// A second firing in the same session reuses the stored number and gives the same content.
		assertEquals(first, ids(spot("HomeSpot", drawn).getContent()));
	}

	@Test
	public void equalPriorityCampaignsAreOrderedBySplitWeight() {
		RuleTrigger spot = spot("HomeSpot", session(null));
		CampaignsFinder finder = new CampaignsFinder();
		int heavierFirst = 0;
		// The order of equal-priority campaigns is drawn at random, weighted by split, so the test
		// repeats the lookup 400 times and counts the outcomes.
		for (int i = 0; i < 400; i++) {
			Campaign[] campaigns = finder.findActiveCampaignsByStateAndTime("even", new Date(), spot.getContext());
			assertEquals(3, campaigns.length);
			// A campaign with split 0 never wins a draw, so it is last in every run.
			assertEquals("a split of 0 comes last", "EvenZero", campaigns[2].getCampaignName());
			if ("EvenB".equals(campaigns[0].getCampaignName()))
				heavierFirst++;
		}
		// splits 1:0:3, so about 300 of 400
		assertTrue("EvenB first " + heavierFirst + " times", heavierFirst > 240 && heavierFirst < 360);
	}

	@Test
	public void mappingsOfCampaignsSeenInTheSessionCompeteByTheirOwnSplits() {
		PznRequestObjectImplementor seen = session(0.3);
		// Naming Future in the session's campaign list brings its mappings into the choice for
		// SeenSpot. With 0.3 they yield news.
		seen.setSessionAttribute("com.ibm.wcp.activeCampaignList", new HashSet<String>(asList("Future")));
		assertEquals(NEWS, ids(spot("SeenSpot", seen).getContent()));
	}

	@Test
	public void scopeSelectsItsOwnCampaignsAndMappings() {
		PznRequestObjectImplementor shop = session(0.2);
		// With scope "shop", the 0.2 that picks sports in the default scope picks music from
		// ShopSale.
		shop.setSessionAttribute("wcp.scopeId", "shop");
		RuleTrigger spot = spot("HomeSpot", shop);
		assertEquals(MUSIC, ids(spot.getContent()));
		assertEquals("ShopSale", spot.getCampaignName());
	}

	@Test
	public void defaultMappingIsKeptWhateverItsDates() {
		// DefaultSpot's default mapping is used whatever dates it carries.
		assertEquals(MUSIC, ids(spot("DefaultSpot", session(0.5)).getContent()));
	}

	@Test
	public void emptyResultCascadesToTheNextMappingUnlessTurnedOff() {
		RuleTrigger cascading = spot("CascadeSpot", session(0.5));
		// Spring's mapping returns nothing, so the next mapping, Winter's, supplies news.
		assertEquals(NEWS, ids(cascading.getContent()));
		assertEquals("Winter", cascading.getCampaignName());

		RuleTrigger single = spot("CascadeSpot", session(0.5));
		// With cascading off, the empty result of Spring's mapping is returned as it is.
		single.setUseCascadingCampaigns(false);
		assertEquals(Collections.emptyList(), ids(single.getContent()));
		assertEquals("Spring", single.getCampaignName());
	}

	@Test
	public void countedFirstACascadingSpotKeepsTheRuleWithItemsAndCountsPastAnEmptyOne() throws Throwable {
		RuleTrigger counted = spot("HomeSpot", session(0.2));
		// The count is asked before getContent. It reports 2 and does not change the rule that
		// getContent then picks.
		assertEquals(2, counted.getMaxAvailableItems());
		assertEquals(SPORTS, ids(counted.getContent()));
		assertEquals("SportsContent", counted.getRuleName());
		assertEquals(2, counted.getMaxAvailableItems());

		RuleTrigger emptyFirst = spot("CascadeSpot", session(0.5));
		// Spring's mapping here is empty, so the count of 2 comes from the next mapping, whose
		// news items are then returned.
		assertEquals(2, emptyFirst.getMaxAvailableItems());
		assertEquals(NEWS, ids(emptyFirst.getContent()));
	}

	@Test
	public void previewArtifactsReplaceStoredMappingsAndNothingIsCached() throws Exception {
		PznRequestObjectImplementor preview = session(0.2);
		// The preview portal attribute and the artifacts map make the supplied mapping, sports
		// pointed at NewsContent, replace the stored one.
		preview.setRequestAttribute("ibmpzn.previewPortal", "");
		preview.setRequestAttribute("pzn.previewArtifacts", Collections.singletonMap("home-sports",
				new RuleMappingImpl("home-sports", "Spring", "HomeSpot", "NewsContent", 1, null, null, true)));
		assertEquals(NEWS, ids(spot("HomeSpot", preview).getContent()));

		// The repository is trimmed without invalidating the cache. A null result shows the
		// preview request cached nothing that a normal request could reuse.
		useRepositoryWithout("campaign", "ruleMapping");
		assertNull(spot("HomeSpot", session(0.2)).getContent());
	}

	@Test
	public void cacheServesCampaignsAndMappingsUntilInvalidated() throws Exception {
		assertEquals(SPORTS, ids(spot("HomeSpot", session(0.2)).getContent()));
		// Campaigns and mappings are removed from the settings' file, but the cache still holds
		// the copies loaded above.
		useRepositoryWithout("campaign", "ruleMapping");

		RuleTrigger cached = spot("HomeSpot", session(0.2));
		assertEquals(SPORTS, ids(cached.getContent()));
		assertEquals("Spring", cached.getCampaignName());

		// Only after invalidation is the trimmed repository read, which gives no content.
		CacheManager.invalidate();
		assertNull(spot("HomeSpot", session(0.2)).getContent());
	}

	@Test
	public void resetContextForgetsTheSplitNumberAndTheCampaignList() throws Exception {
		PznRequestObjectImplementor session = session(0.2);
		spot("HomeSpot", session).getContent();
		// Campaigns are removed and the cache is dropped, so the next firing depends on session
		// state alone.
		useRepositoryWithout("campaign");
		CacheManager.invalidate();

		// the session still holds the campaign list
		RuleTrigger again = spot("HomeSpot", session);
		// Spring is still found through the campaign list the first firing left in the session.
		assertEquals(SPORTS, ids(again.getContent()));
		assertEquals("Spring", again.getCampaignName());

		// resetContext removes the split number and the session campaign list, so the next firing
		// finds no campaign.
		RuleTrigger.resetContext(again.getContext());
		assertNull(session.getSessionAttribute(SPLIT_NUMBER));
		RuleTrigger after = spot("HomeSpot", session);
		assertNull(after.getContent());
		assertNull(after.getCampaignName());
	}

	@Test
	public void servletRequestTellsFeedbackTheRuleCampaignCollectionAndContent() throws Exception {
		// The test setup supplies a recording feedback service. It is shared across tests, so only
		// entries added after the recorded count are checked.
		RecordingFeedbackService feedback = (RecordingFeedbackService)
				ServiceManager.getInstance().getService(IFeedbackService.class, null);
		int before = feedback.getRuleInfos().size();
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute(SPLIT_NUMBER, 0.3);
		RuleTrigger spot = new RuleTrigger();
		spot.setContentSpotName("HomeSpot");
		spot.setRequest(request);
		Object[] content = spot.getContent();

		assertEquals(MUSIC, ids(content));
		assertEquals(before + 1, feedback.getRuleInfos().size());
		// The entry added by this firing is the one at the index of the earlier count.
		RecordingFeedbackService.RuleInfo info = (RecordingFeedbackService.RuleInfo) feedback.getRuleInfos().get(before);
		assertSame(request, info.request);
		assertEquals("MusicContent", info.rule);
		assertEquals("Spring", info.campaign);
		assertEquals("content", info.collection);
		assertArrayEquals(content, info.content);

		// neither a preview nor a request without a servlet request is logged
		MockHttpServletRequest preview = new MockHttpServletRequest();
		preview.setAttribute("ibmpzn.previewPortal", "");
		spot = new RuleTrigger();
		spot.setContentSpotName("HomeSpot");
		spot.setRequest(preview);
		// The preview request still returns content, but that firing is not logged.
		assertEquals(2, spot.getContent().length);
		// A request object with no servlet request is not logged either, so the count stays one
		// above the starting count.
		spot("HomeSpot", session(0.3)).getContent();
		assertEquals(before + 1, feedback.getRuleInfos().size());
	}
}

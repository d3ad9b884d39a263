package com.ibm.websphere.personalization.example;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PznRequestObjectImplementor;
import com.ibm.websphere.personalization.RuleTrigger;
import com.ibm.websphere.personalization.context.PConstants;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.testdb.ContentDomain;
import com.ibm.websphere.personalization.testdb.TestDatabase;
import com.ibm.websphere.personalization.testdb.UserDomain;

import java.util.Arrays;

/**
 * The README's example: a content spot fired as a web application fires it, for the user
 * named on the command line.
 *
 * <pre>mvn -q -B test-compile exec:java -Dexec.args=alice</pre>
 *
 * It does the caller's part and no more:
 * <ol>
 * <li>creates the embedded database (a CONTENT and a USERS table, testdb/schema.sql) and binds
 * its data source in the naming service;</li>
 * <li>registers the application's two resource domains over those tables as the collections
 * "articles" and "members", the names the example's rules use;</li>
 * <li>points the rules repository at example/example-repository.xml (a campaign that maps the
 * spot "HomeSpot" to a binding rule, the profiler MemberProfiler and the select rule
 * MyInterest);</li>
 * <li>fires the profiler and the spot through RuleTrigger, with an in-memory request whose
 * session holds the user's name, and prints what came back.</li>
 * </ol>
 */
public class ContentSpotExample {

	/** The content spot the repository maps to a rule through its campaign. */
	private static final String SPOT = "HomeSpot";

	/** The profiler rule fired by name. */
	private static final String PROFILER = "MemberProfiler";

	public static void main(String[] args) {
		String user = args.length > 0 ? args[0] : "alice";

		// 1. the database with its tables and rows, bound as jdbc/pzn
		TestDatabase.setUp();

		// 2. the application's resource collections: domain and resource class of each
		TestDatabase.register("articles", ContentDomain.class);
		TestDatabase.register("members", UserDomain.class);

		// 3. the rules repository: the example's own file, a class-path resource
		PersConfig.setString("rulesRepository.file", "example/example-repository.xml");

		// 4. one request of the user's session, as a web application would hand it over
		PznRequestObjectImplementor request = new PznRequestObjectImplementor();
		request.setSessionAttribute(PConstants.userName, user);

		try {
			// the profiler, fired by its rule name
			RuleTrigger profiler = new RuleTrigger();
			profiler.setRuleName(PROFILER);
			profiler.setRequest(request);
			String[] profiles = profiler.getProfiles();
			System.out.println("User " + user + ": profiles "
					+ (profiles == null ? "none" : Arrays.asList(profiles).toString()));
		} catch (Throwable t) {
			System.out.println("User " + user + ": profiler failed: " + t);
		}

		// the content spot: no rule name, the campaign's rule mapping chooses the rule
		RuleTrigger spot = new RuleTrigger();
		spot.setContentSpotName(SPOT);
		spot.setRequest(request);
		Object[] content = spot.getContent();
		System.out.println(SPOT + " (campaign " + spot.getCampaignName() + ", rule "
				+ spot.getRuleName() + "): " + (content == null ? "no content" : content.length + " item(s)"));
		for (int i = 0; content != null && i < content.length; i++) {
			Resource item = (Resource) content[i];
			System.out.println("  " + item.getId() + "  " + item.get("title"));
		}
	}
}

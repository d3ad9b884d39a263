/*
 * Stand-in for the rules repository service of the host (its campaign, rule mapping and rule
 * store). It reads one XML repository file, named by the setting "rulesRepository.file" (a file
 * path or a class-path resource name), and answers by scope, spot name, date window and rule
 * uuid or name:
 *
 *   <repository>
 *     <campaign name="Summer" scope="" priority="1" split="100" start="2026-01-01" stop="2027-12-31"/>
 *     <ruleMapping id="m1" campaign="Summer" spot="spot1" spotName="HomeSpot" scope="" rule="HomeContent"
 *                  ruleUuid="" split="50" start="" stop="" default="false"/>
 *     <rule name="HomeContent" uuid="" implementor="...Interpreter"><anyRoot>...</anyRoot></rule>
 *   </repository>
 *
 * Dates are yyyy-MM-dd; a missing or empty start or stop leaves that end of the window open.
 * Scope, ruleUuid, uuid and default are optional; spot (the spot id) is not part of a lookup.
 * The setting is read on each call; each file is parsed once and kept by its path.
 */
package host.repository;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.campaigns.Campaign;
import com.ibm.websphere.personalization.campaigns.CampaignImpl;
import com.ibm.websphere.personalization.campaigns.web.RuleMapping;
import com.ibm.websphere.personalization.campaigns.web.RuleMappingImpl;
import com.ibm.websphere.personalization.rules.Rule;
import com.ibm.websphere.personalization.rules.RuleImpl;
import com.ibm.websphere.personalization.service.repository.IRepositoryService;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileRepositoryService implements IRepositoryService {

	/** The setting that names the repository file. */
	public static final String REPOSITORY_FILE_KEY = "rulesRepository.file";

	private static final Date OPEN_START = new Date(Long.MIN_VALUE);
	private static final Date OPEN_STOP = new Date(Long.MAX_VALUE);

	/** Parsed repositories by path. */
	private final Map repositories = new ConcurrentHashMap();

	/** What one repository file holds. */
	private static class Contents {
		// each list of scopes or uuids runs parallel to the list above it; a campaign's
		// scope is its state
		final List campaigns = new ArrayList();
		final List mappings = new ArrayList();
		final List mappingScopes = new ArrayList();
		final List rules = new ArrayList();
		final List ruleUuids = new ArrayList();
	}

	public Campaign[] findCampaigns(String scope, Date from, Date to, RequestContext context)
			throws PersonalizationException {
		Contents c = load();
		List found = new ArrayList();
		for (int i = 0; i < c.campaigns.size(); i++) {
			CampaignImpl campaign = (CampaignImpl) c.campaigns.get(i);
			if (sameScope(scope, campaign.getCampaignState())
					&& overlaps(campaign.getCampaignStart(), campaign.getCampaignStop(), from, to)) {
				found.add(campaign);
			}
		}
		return (Campaign[]) found.toArray(new Campaign[found.size()]);
	}

	public RuleMapping[] findRuleMappings(String spotName, String scope, Date from, Date to,
			RequestContext context) throws PersonalizationException {
		Contents c = load();
		List found = new ArrayList();
		for (int i = 0; i < c.mappings.size(); i++) {
			RuleMapping mapping = (RuleMapping) c.mappings.get(i);
			if (mapping.getSpotName().equals(spotName)
					&& sameScope(scope, (String) c.mappingScopes.get(i))
					&& (mapping.isDefault()
						|| overlaps(mapping.getMappingStart(), mapping.getMappingStop(), from, to))) {
				found.add(mapping);
			}
		}
		return (RuleMapping[]) found.toArray(new RuleMapping[found.size()]);
	}

	public Rule findRule(String ruleUuid, String rulePath, RequestContext context)
			throws PersonalizationException {
		Contents c = load();
		if (ruleUuid != null && ruleUuid.length() > 0) {
			int i = c.ruleUuids.indexOf(ruleUuid);
			if (i >= 0)
				return (Rule) c.rules.get(i);
		}
		for (int i = 0; i < c.rules.size(); i++) {
			Rule rule = (Rule) c.rules.get(i);
			if (rule.getRuleName().equals(rulePath))
				return rule;
		}
		return null;
	}

	private static boolean sameScope(String asked, String held) {
		return (asked == null ? "" : asked).equals(held);
	}

	/** Whether [start, stop] meets [from, to]; a null bound is open. */
	private static boolean overlaps(Date start, Date stop, Date from, Date to) {
		return (to == null || !start.after(to)) && (from == null || !stop.before(from));
	}

	private Contents load() throws PersonalizationException {
		String path = PersConfig.getString(REPOSITORY_FILE_KEY);
		if (path == null || path.trim().length() == 0)
			throw new PersonalizationException("No repository file set in " + REPOSITORY_FILE_KEY);
		path = path.trim();
		Contents c = (Contents) repositories.get(path);
		if (c == null) {
			c = parse(path);
			repositories.put(path, c);
		}
		return c;
	}

	private Contents parse(String path) throws PersonalizationException {
		InputStream in = null;
		try {
			File file = new File(path);
			if (file.isFile()) {
				in = new java.io.FileInputStream(file);
			} else {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				if (loader == null)
					loader = FileRepositoryService.class.getClassLoader();
				in = loader.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
			}
			if (in == null)
				throw new PersonalizationException("Repository file not found: " + path);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			Contents c = new Contents();
			NodeList children = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (!(children.item(i) instanceof Element))
					continue;
				Element e = (Element) children.item(i);
				String tag = e.getTagName();
				if ("campaign".equals(tag)) {
					CampaignImpl campaign = new CampaignImpl(e.getAttribute("name"),
							number(e, "priority"), number(e, "split"),
							date(e, "start", OPEN_START), date(e, "stop", OPEN_STOP));
					campaign.setCampaignState(e.getAttribute("scope"));
					c.campaigns.add(campaign);
				} else if ("ruleMapping".equals(tag)) {
					c.mappings.add(new RuleMappingImpl(e.getAttribute("id"), e.getAttribute("campaign"),
							e.getAttribute("spotName"), e.getAttribute("rule"), text(e, "ruleUuid"),
							number(e, "split"), date(e, "start", OPEN_START), date(e, "stop", OPEN_STOP),
							"true".equalsIgnoreCase(e.getAttribute("default"))));
					c.mappingScopes.add(e.getAttribute("scope"));
				} else if ("rule".equals(tag)) {
					c.rules.add(new RuleImpl(e.getAttribute("name"), e.getAttribute("implementor"),
							definition(e)));
					c.ruleUuids.add(text(e, "uuid"));
				}
			}
			return c;
		} catch (PersonalizationException e) {
			throw e;
		} catch (Exception e) {
			throw new PersonalizationException("Cannot read repository file " + path, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (java.io.IOException ignored) {
				}
			}
		}
	}

	/** The rule's single child element, written out as XML text. */
	private static String definition(Element rule) throws Exception {
		for (Node n = rule.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				StringWriter out = new StringWriter();
				t.transform(new DOMSource(n), new StreamResult(out));
				return out.toString();
			}
		}
		throw new PersonalizationException("Rule " + rule.getAttribute("name") + " has no definition");
	}

	private static String text(Element e, String attr) {
		String s = e.getAttribute(attr);
		return s.length() == 0 ? null : s;
	}

	private static int number(Element e, String attr) {
		String s = text(e, attr);
		return s == null ? 0 : Integer.parseInt(s.trim());
	}

	private static Date date(Element e, String attr, Date open) throws ParseException {
		String s = text(e, attr);
		return s == null ? open : new SimpleDateFormat("yyyy-MM-dd").parse(s.trim());
	}
}

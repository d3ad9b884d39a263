/*
 * Stand-in for the analytics feedback service of the host. It records each rule firing it is
 * told of, in order, so that what was logged can be read back. Whether it wants rule information
 * at all is the setting "feedbackService.ruleInterest" (true or false).
 */
package host.feedback;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.service.feedback.IFeedbackService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RecordingFeedbackService implements IFeedbackService {

	/** One logged rule firing. */
	public static class RuleInfo {
		public final HttpServletRequest request;
		public final String rule;
		public final String campaign;
		public final String collection;
		public final Object[] content;

		RuleInfo(HttpServletRequest request, String rule, String campaign, String collection,
				Object[] content) {
			this.request = request;
			this.rule = rule;
			this.campaign = campaign;
			this.collection = collection;
			this.content = content;
		}
	}

	private final List ruleInfos = Collections.synchronizedList(new ArrayList());

	public boolean queryRuleInterest() {
		return Boolean.valueOf(PersConfig.getString("feedbackService.ruleInterest", "false")).booleanValue();
	}

	public void logRuleInfo(HttpServletRequest request, String rule, String campaign,
			String collection, Object[] content) {
		ruleInfos.add(new RuleInfo(request, rule, campaign, collection, content));
	}

	/**
	 * @return the rule firings logged so far, oldest first
	 */
	public List getRuleInfos() {
		synchronized (ruleInfos) {
			return new ArrayList(ruleInfos);
		}
	}
}

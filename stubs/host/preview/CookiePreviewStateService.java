/*
 * Stand-in for the host's preview-state service. It reads the preview state
 * from the value of the preview cookie itself, a list of name=value pairs
 * separated by '&' (names and values URL-encoded):
 *   time=yyyy-MM-dd or time=yyyy-MM-dd'T'HH:mm   the time to preview at
 *   user=<id>                                     the user to preview as, in every user collection
 *   user.<collection>=<id>                        the user to preview as, in one collection
 *   ao.<context key>.<name>=<value>               a value of a preview application object
 *   portlet.<name>=<value>                        a portlet attribute of the preview request
 * One state is kept per cookie value, so the session-initialized mark lasts
 * for as long as the previewer keeps the same cookie.
 */
package host.preview;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.preview.IPreviewState;
import com.ibm.websphere.personalization.service.ServiceException;
import com.ibm.websphere.personalization.service.preview.IPreviewStateService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CookiePreviewStateService implements IPreviewStateService {

	private final Map states = new HashMap();

	public IPreviewState getPreviewState(RequestContext ctx, String previewCookieValue) throws ServiceException {
		if (previewCookieValue == null || previewCookieValue.length() == 0) {
			return null;
		}
		synchronized (states) {
			IPreviewState state = (IPreviewState) states.get(previewCookieValue);
			if (state == null) {
				state = parse(previewCookieValue);
				states.put(previewCookieValue, state);
			}
			return state;
		}
	}

	private static IPreviewState parse(String cookieValue) throws ServiceException {
		Map values = new LinkedHashMap();
		String[] pairs = cookieValue.split("&");
		try {
			for (int i = 0; i < pairs.length; i++) {
				int eq = pairs[i].indexOf('=');
				if (eq > 0) {
					values.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
							URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException("Cannot decode preview cookie", e);
		}
		Date time = null;
		String timeValue = (String) values.get("time");
		if (timeValue != null) {
			String pattern = timeValue.indexOf('T') > 0 ? "yyyy-MM-dd'T'HH:mm" : "yyyy-MM-dd";
			try {
				time = new SimpleDateFormat(pattern).parse(timeValue);
			} catch (ParseException e) {
				throw new ServiceException("Invalid preview time " + timeValue, e);
			}
		}
		return new CookiePreviewState(time, values);
	}
}

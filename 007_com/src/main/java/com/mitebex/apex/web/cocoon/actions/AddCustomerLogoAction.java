/*
 * Looks up a logo image for the signed-out user's company and, if the image exists, stores its
 * static URI in the request attribute customerLogoUri. The company is the second "/"-separated
 * token of the session attribute SIGN_OUT_REFERER, or "default" when there is no session, no
 * attribute or too few tokens. The image name is set once in parameterize and shared by every
 * request. act returns null after a successful lookup, whether or not the logo exists, and
 * EMPTY_MAP if resolving the URI throws.
 */
package com.mitebex.apex.web.cocoon.actions;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.avalon.framework.parameters.Parameterizable;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.excalibur.source.Source;

public class AddCustomerLogoAction extends AbstractAction implements Parameterizable {
	private final String DEFAULT_COMPANY = "default";
    private final String ATTR_SIGN_OUT_REFERER = "SIGN_OUT_REFERER";
    private final String LOGIN_PATH = "jsp/login/";
    private final String REQUEST_ATTR_LOGO_URI = "customerLogoUri";
	private String imageName = null;

    @SuppressWarnings("unchecked")
	public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String src, Parameters parameters)
            throws Exception {

        Request request = ObjectModelHelper.getRequest(objectModel);
        String company = DEFAULT_COMPANY;

        try {
            // Passing false means no session is created just to read the referer; with no session
            // the company stays "default".
            Session session = request.getSession(false);
            Object attr = (session != null) ? session.getAttribute(ATTR_SIGN_OUT_REFERER) : null;

            /**
             * Extracts the company name from the SIGN_OUT_REFERER
             */
            if (attr != null) {
                company = getCompanyName(attr.toString(), company);
            }
            
        } catch (Exception e) {
            throw new NullPointerException(); // TODO: DO some more error handling here.
        }

        Source source = null;

        try {
            // Example: referer "/app/acme/logout" gives company "acme", so with the default image
            // the URI is "jsp/login/acme/customer-logo2.gif".
            String logoUri = LOGIN_PATH + company + "/" + imageName;
            source = resolver.resolveURI(logoUri);

            if (source.exists()) {
                // The attribute is set only when the resolved source exists, so a view can treat
                // its absence as "no custom logo".
                request.setAttribute(REQUEST_ATTR_LOGO_URI, "/static/" + logoUri);
            }
        } catch (Exception e) {
            return EMPTY_MAP;
        } finally {
            // Releasing in finally returns the source to the resolver on every path; the null
            // check covers resolveURI throwing before anything is assigned.
            if (source != null) {
                resolver.release(source);
            }
        }
        
        return null;
    }

    /****************************************************************
     * Extracts the company name from the signOutUrl.
     * 
     * @param signOutUrl
     * @param defaultCompany
     * @return company - the name of the company extracted from the signOutUrl,
     * use the defaultCompany if no such name can be extracted
     ****************************************************************/
    private String getCompanyName(String signOutUrl, String defaultCompany) {
		StringTokenizer stringToken = new StringTokenizer(signOutUrl, "/");

		/**
		 * The company name is taken from the second "/"-separated token,
		 * so more than two tokens are required.
		 */
		if (stringToken.countTokens() > 2) {
			stringToken.nextToken(); // Skip the first token.
			String company = stringToken.nextToken();

			return company;
		}

		return defaultCompany;
	}

    /****************************************************************
     * Reads the logo image name from the parameters, defaulting to
     * customer-logo2.gif.
     * 
     * @param params
     ****************************************************************/
	public void parameterize(Parameters params) {
		// The value is read once at configuration time and is appended to every logo URI that act
		// builds.
		this.imageName = params.getParameter("imageName",
				"customer-logo2.gif");
	}
}

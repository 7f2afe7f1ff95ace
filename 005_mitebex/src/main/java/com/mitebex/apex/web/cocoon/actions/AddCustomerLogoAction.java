package com.mitebex.apex.web.cocoon.actions;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.avalon.framework.parameters.Parameterizable;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.excalibur.source.Source;

/**
 *
 * Inject logo image URL into request-scoped object model.
 *
 */
public class AddCustomerLogoAction extends AbstractAction
                implements Parameterizable {


    /**
     * Used when the session holds no sign-out referer, or when the referer has too few path
     * segments to name a company.
     */
    private final String DEFAULT_COMPANY = "default";
    private final String ATTR_SIGN_OUT_REFERER = "SIGN_OUT_REFERER";
    private final String LOGIN_PATH = "jsp/login/";

    //Logo Image provided by the customer.
    private final String REQUEST_ATTR_LOGO_URI = "customerLogoUri";

    //Logo images owned by the OEM
    private final String REQUEST_ATTR_OEM_LOGO_URI = "oemLogoUri";
    private String imageName = null;
    private String oemLogoName = null;

    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel,
                    String src, Parameters parameters)
            throws Exception {

    	// Get HTTP request
    	Request request = ObjectModelHelper.getRequest(objectModel);

    	// Grab the URL of the current URL (before sign out)
        String companyName = DEFAULT_COMPANY;
        Source source = null;
        try {
        	Object url = request.getSession(false) == null ? null
        			: request.getSession(false).getAttribute(ATTR_SIGN_OUT_REFERER);
        	// Get company name from url
        	if (url != null) {
        		companyName = getCompanyName(url.toString(), DEFAULT_COMPANY);
        	}
        } catch (Exception e) {
        	throw new NullPointerException();
        }


        try {
        	// Find our logo
            String resourceUri = LOGIN_PATH + companyName + "/" + this.imageName;
            source = resolver.resolveURI(resourceUri);
            // The customer logo attribute is set only when the file exists, so the view must
            // handle its absence.
            if (source.exists()) {
                request.setAttribute(REQUEST_ATTR_LOGO_URI, "/static/" + resourceUri);
            }

            // Find OEM logo
            resourceUri = "images/oem/" + oemLogoName;
            // OEM logo lookup order: the configured name, then logo.jpg, then logo.gif. The first
            // one that exists wins, and if none exists the attribute stays unset.
            source = resolver.resolveURI(resourceUri);
            if (source.exists()) {
                request.setAttribute(REQUEST_ATTR_OEM_LOGO_URI, "/static/" + resourceUri);
            } else {
                // Next, look for 'logo.jpg'
                resourceUri = "images/oem/logo.jpg";
                source = resolver.resolveURI(resourceUri);
                if (source.exists()) {
                    request.setAttribute(REQUEST_ATTR_OEM_LOGO_URI, "/static/" + resourceUri);
                } else {
                    // Finally, look for default 'logo.gif'
                    resourceUri = "images/oem/logo.gif";
                    source = resolver.resolveURI(resourceUri);
                    if (source.exists()) {
                        request.setAttribute(REQUEST_ATTR_OEM_LOGO_URI, "/static/" + resourceUri);
                    }
                }
            }
        } catch (Exception e) {
            return EMPTY_MAP;
        } finally {
            // The finally block releases the last resolved source on every exit path, including
            // the exception path that returns EMPTY_MAP.
            if (source != null)
            	// Release file
            {resolver.release(source);}
        }
		// The request attributes are this action's only output.
		return null;

    }


    /**
     * 	Get company name from url -
     *  the second '/'-separated token, if the url has more than two tokens.
     */
    private String getCompanyName(String signOnUrl, String defaultName) {

    	StringTokenizer stringToken = new StringTokenizer(signOnUrl, "/");
    	String companyName = defaultName;

    	// A URL with two or fewer segments keeps the default. For "/app/acme/home" the tokens are
    	// app, acme and home, which gives "acme". For "/app/acme" there are only two tokens, so
    	// the default is kept.
    	if (stringToken.countTokens() > 2) {
    		// The first segment is skipped, so the company is always the second one.
    		String token = stringToken.nextToken();
    		companyName = stringToken.nextToken();
    	}

    	return companyName;
    }

	/**
	 * Runs when the action is configured, before any act call, so both names are always set,
	 * falling back to the defaults shown.
	 */
	@Override
	public void parameterize(Parameters params) {
		// Customer logo uploaded by the system administrator.
		this.imageName = params.getParameter("imageName", "customer-logo2.gif");

		// OEM Logo uploaded by the OEM Admin during system setup.
		this.oemLogoName = params.getParameter("oemLogoName", "logo.png");
	}

}

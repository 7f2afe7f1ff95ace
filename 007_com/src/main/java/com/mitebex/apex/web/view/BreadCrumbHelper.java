/*
 * Keeps a trail of navigation breadcrumbs per helper instance, together with the banner and
 * left-menu path segments last seen. Each public push first normalizes a URI through
 * getCurrentUrl. That step may reset the trail when the banner or left menu changes, and it drops
 * the last crumb if that crumb already points at the current page. The push then builds a
 * BreadCrumb and hands it to the private push, which cuts the trail back to an earlier crumb with
 * the same key. The URL getters and appendToLastUrl read or edit the last crumbs of the list.
 */
package com.mitebex.apex.web.view;

import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.cocoon.environment.Request;

public class BreadCrumbHelper {

    /**
     * Created lazily by getBreadCrumbs; getCurrentUrl and the private push replace the whole list
     * rather than clearing it.
     */
    List<BreadCrumb> breadCrumbs = null;
    /**
     * Together with leftMenu, taken from the last URI with 4 or 5 path parts; shorter URIs are
     * rebuilt with these two, and a change in either resets the trail.
     */
    String banner = null;
    String leftMenu = null;

    public List<BreadCrumb> getBreadCrumbs() {
        if (breadCrumbs == null) {
            breadCrumbs = new ArrayList<BreadCrumb>();
        }
        return breadCrumbs;
    }

    /**
     * True when the trail holds at least two crumbs, which is also when getPreviousUrl returns a
     * crumb's URL rather than null.
     */
    public boolean hasTwoOrMore() {
        if (getBreadCrumbs().size() > 1) {
            return true;
        }
        return false;
    }

    public void pushCrumb(String key, String label, Request request) {
        // The returned URL is discarded; the call is made only for its effect on the trail and the
        // stored banner and left menu, and this crumb gets no URL.
        getCurrentUrl(request, null);
        BreadCrumb breadCrumb = new BreadCrumb(key, label, null);
        pushCrumb(breadCrumb);
    }

    public void pushCrumb(String key, String label, String uri,
            String queryString, Request request) {
        // An explicit uri overrides the request URI, and an empty queryString falls back to the
        // request's own query, so uri "/a/b/c" with request query "x=1" gives the crumb URL
        // "/a/b/c?x=1".
        String url = getCurrentUrl(request, uri);
        if (StringUtility.isEmptyString(queryString)) {
            queryString = request.getQueryString();
        }
        if (!StringUtility.isEmptyString(queryString)) {
            url += "?" + queryString;
        }
        BreadCrumb breadCrumb = new BreadCrumb(key, label, url);
        pushCrumb(breadCrumb);
    }

    public String getLastUrl() {
        if (getBreadCrumbs().size() == 0) {
            return null;
        } else {
            return getBreadCrumbs().get(getBreadCrumbs().size() - 1).getUrl();
        }
    }

    public String getPreviousUrl() {
        if (getBreadCrumbs().size() <= 1) {
            return null;
        } else {
            return getBreadCrumbs().get(getBreadCrumbs().size() - 2).getUrl();
        }
    }

    public void appendToLastUrl(String queryString) {
        if (getBreadCrumbs().size() > 0) {
            BreadCrumb lastBreadCrumb = getBreadCrumbs().get(
                    getBreadCrumbs().size() - 1);
            String lastUrl = lastBreadCrumb.getUrl();
            if (lastUrl == null) {
                return;
            }
            // A URL that already has a query gets the new part joined with ';', so "/p?a=1" plus
            // "b=2" becomes "/p?a=1;b=2"; a last crumb with a null URL is left unchanged.
            if (lastUrl.indexOf('?') >= 0) {
                lastBreadCrumb.setUrl(lastUrl + ";" + queryString);
            } else {
                lastBreadCrumb.setUrl(lastUrl + "?" + queryString);
            }
        }
    }

    private void setBreadCrumbs(List<BreadCrumb> breadCrumbs) {
        this.breadCrumbs = breadCrumbs;
    }

    private void pushCrumb(BreadCrumb breadCrumb) {
        // A URL containing ".kont" is never kept: the crumb is dropped if its key matches the last
        // crumb's key, otherwise it is added with a null URL.
        if (!StringUtility.isEmptyString(breadCrumb.getUrl())
                && breadCrumb.getUrl().indexOf(".kont") != -1) {
            // The actual crumb is already in the queue. Do not add it.
            if ((breadCrumb.getKey() != null) && !getBreadCrumbs().isEmpty()
                    && (getBreadCrumbs().get(getBreadCrumbs().size() - 1)
                            .getKey().equals(breadCrumb.getKey())))
                return;
            breadCrumb.setUrl(null);
        }
        // indexOf compares by key only, so a key already in the trail cuts the list back to just
        // before that entry and the new crumb goes there; trail A, B, C plus a new B leaves A, B.
        int existsAt = getBreadCrumbs().indexOf(breadCrumb);
        if (existsAt == -1) {
            getBreadCrumbs().add(breadCrumb);
        } else {
            // The copy into a new ArrayList is needed because subList is only a view backed by the
            // old list.
            setBreadCrumbs(new ArrayList<BreadCrumb>(getBreadCrumbs().subList(
                    0, existsAt)));
            getBreadCrumbs().add(breadCrumb);
        }
    }

    private String getCurrentUrl(Request request, String url) {
        String uri = url;

        if (StringUtility.isEmptyString(uri)) {
            uri = request.getRequestURI();
        }
        // The leading '/' yields an empty first element, so "/ctx/banner/menu/page" splits into 5
        // parts and "/banner/menu/page" into 4; parts 2–3 or 1–2 are then compared with the stored
        // banner and left menu.
        String[] split = uri.split("/");
        if ((split.length == 5 && (!split[2].equals(banner) || !split[3]
                .equals(leftMenu)))
                || (split.length == 4 && (!split[1].equals(banner) || !split[2]
                        .equals(leftMenu)))) {

            if (split.length == 5) {
                banner = split[2];
                leftMenu = split[3];
            } else {
                banner = split[1];
                leftMenu = split[2];
            }
            setBreadCrumbs(new ArrayList<BreadCrumb>());

        } else if (split.length == 3) {
            // A 3-part URI such as "/ctx/page" is expanded to "/ctx/<banner>/<leftMenu>/page"
            // using the stored segments, and a 2-part "/page" becomes "/<banner>/<leftMenu>/page".
            uri = "/" + split[1] + "/" + banner + "/" + leftMenu + "/"
                    + split[2];

        } else if (split.length == 2) {
            uri = "/" + banner + "/" + leftMenu + "/" + split[1];

        }
        uri = removeEncoding(uri);
        // Runs after any reset, so a last crumb for this same page is removed and the push that
        // follows re-adds the page instead of listing it twice.
        removeLastURLIfNecessary(uri);
        return uri;
    }

    /**
     * Removes the last crumb when its URL, without the query string, equals
     * the current URL.
     * 
     * @param currentURL
     */
    private void removeLastURLIfNecessary(String currentURL) {
        String lastURL = getLastUrl();
        if (lastURL == null) {
            return;
        }
        if (lastURL.indexOf('?') > -1) {
            lastURL = lastURL.substring(0, lastURL.indexOf('?'));
        }
        if (lastURL.equals(currentURL)) {
            getBreadCrumbs().remove(getBreadCrumbs().size() - 1);
        }
    }

    /**
     * Cuts a ";jsessionid=" suffix from the part before the first '?' and keeps the query, so
     * "/p;jsessionid=X?a=1" becomes "/p?a=1".
     */
    private String removeEncoding(String uri) {
        if (uri.indexOf('?') >= 0) {
            String[] uriComponents = uri.split("\\?", 2);
            int sessionidPos = uriComponents[0].indexOf(";jsessionid=");
            if (sessionidPos >= 0) {
                uriComponents[0] = uriComponents[0].substring(0, sessionidPos);
            }
            return uriComponents[0] + "?" + uriComponents[1];
        } else {
            int sessionidPos = uri.indexOf(";jsessionid=");
            if (sessionidPos >= 0) {
                uri = uri.substring(0, sessionidPos);
            }
            return uri;
        }
    }

    public class BreadCrumb {

        String key;
        String label;
        String url;

        public BreadCrumb(String key, String label, String url) {
            super();
            setKey(key);
            setLabel(label);
            setUrl(url);
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public boolean equals(Object obj) {
            // Crumbs are equal when both keys are null or both keys are equal strings; label and
            // URL are ignored, which lets the private push find an earlier crumb by key alone.
            if (!(obj instanceof BreadCrumb)) {
                return false;
            }
            BreadCrumb crumb = (BreadCrumb) obj;
            boolean areEqual = true;
            if (!((getKey() == null) && (crumb.getKey() == null))) {
                if (getKey() == null) {
                    areEqual = false;
                } else if (!getKey().equals(crumb.getKey())) {
                    areEqual = false;
                }
            }
            return areEqual;
        }
    }
}

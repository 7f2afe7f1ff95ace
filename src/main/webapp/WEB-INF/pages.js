// The pages' flowscript (sitemap.xmap). GoverningAction has already run the page's action from the root context's
// actionRegistry and names the function to call; cocoon.parameters.page is the page. Each page shows, in the one
// view (WEB-INF/page.jx), the request or session attributes its action (or WebAuthenticationFilter) sets; a page
// whose action edits records also takes its form (WEB-INF/forms/<page>.xml) when it is posted.

// a page that needs no action, the user having its view.screen.<page> permission or the page having none
function main() {
    show();
}

function displayPermissionError() {
    cocoon.sendPage("view", {page: cocoon.parameters.page, permissionError: true, results: [], fields: []});
}

// WebAuthenticationFilter's pages (ExcludePermissionCheckAction: no screen permission)
function signOn() { show("errorMessage", "customerLogoUri"); }
function SSOSignOn() { show("errorMessage", "Referer", "customerLogoUri"); }
function signOut() { show("customerLogoUri"); }
function SUDOAuthentication() { show("errorMessage"); }
function authenticated() { show(); }
function SSOAccessError() { show(); }

// the actions' pages: shown only with a view permission for the requested page (WebUIUtility)
function AdministrativeGroups() { page("errorMessages"); }
function Alerts() { page("alertActionErrors", "newAlertActionIds"); }
function Cluster() { edit("errorMessages"); }
function Companies() { edit("undeletableCompanies"); }
function CompanyAdmin() { page("errorMessages"); }
function Coverages() { page(); }
function CoveragesISupervise() { page(); }
function CustomHolidays() { edit(); }
function Device() { edit("errorMessageList"); }
function EventDomains() { edit("errorMessages", "errorMessageList"); }
function GroupsISupervise() { page(); }
function NodeComponentControl() { page("undeletableDeviceEngineNames"); }
function OrgDeviceNames() { edit("errorMessages"); }
function PersonsAssignedToMe() { page(); }
function ProtocolLevelProviders() { edit("undeletableProviders"); }
function Roles() { edit("undeletableRoles"); }
function SearchPersons() { page("errorMessages"); }
function Sites() { edit("undeletableSites"); }
function SubscriptionDomains() { edit("undeletableSubscriptionDomains"); }
function TeamTemplates() { edit(); }
function UserLevelProviders() { edit("undeletableServiceProviders"); }
function VacationCoverage() { page(); }

// the view with the attributes named (the page's action or the filter sets them)
function show() {
    view(null, arguments);
}

function page() {
    if (permitted()) {
        view(null, arguments);
    }
}

// a page that edits records: a posted form is read and validated by its definition's rules
function edit() {
    if (!permitted()) {
        return;
    }
    var form = null;
    if ("POST".equalsIgnoreCase(cocoon.request.getMethod())) {
        var manager = cocoon.getComponent(Packages.org.apache.cocoon.forms.FormManager.ROLE);
        try {
            form = manager.createForm("WEB-INF/forms/" + cocoon.parameters.page + ".xml");
            form.process(new Packages.org.apache.cocoon.forms.FormContext(cocoon.request, cocoon.request.getLocale()));
        } finally {
            cocoon.releaseComponent(manager);
        }
    }
    view(form, arguments);
}

function permitted() {
    var beans = cocoon.context.getAttribute(Packages.org.springframework.web.context.WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
    if (beans.getBean("webUIUtility").hasPermissionForRequest(cocoon.request)) {
        return true;
    }
    displayPermissionError();
    return false;
}

function view(form, names) {
    var results = [];
    var session = cocoon.request.getSession(false);
    for (var i = 0; i < names.length; i++) {
        var value = cocoon.request.getAttribute(names[i]);
        if (value == null && session != null) {
            value = session.getAttribute(names[i]);
        }
        if (value != null) {
            results.push({name: names[i], value: String(value)});
        }
    }
    var fields = [];
    if (form != null) {
        var widgets = form.getChildren();
        while (widgets.hasNext()) {
            var widget = widgets.next();
            var error = new Packages.org.apache.cocoon.xml.SaxBuffer();
            if (widget.getValidationError() != null) {
                widget.getValidationError().generateSaxFragment(error);
            }
            fields.push({id: widget.getId(), value: String(widget.getValue()), error: String(error)});
        }
    }
    cocoon.sendPage("view", {page: cocoon.parameters.page, permissionError: false, results: results, fields: fields});
}

/*
 * Receives SMS gateway callbacks over GET or POST and hands them to the messaging service. On init
 * the servlet finds a WebUIUtility bean in the Spring web application context, named by the
 * webUtilityBeanName init parameter, and keeps its ClickatellMessagingService for every later
 * request. Each request is routed by which parameter pairs it carries to a status-update, two-way
 * message or delivery-receipt handler. Each handler reads the request parameters, normalises
 * timestamps and empty strings, and calls the matching service method. Nothing is written to the
 * response.
 */
package com.mitebex.apex.web.servlet;

import com.mitebex.apex.model.ClickatellStatus;
import com.mitebex.apex.services.view.ClickatellMessagingService;
import com.mitebex.apex.web.cocoon.actions.WebUIUtility;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ClickatellCallback extends HttpServlet {

    public Logger logger = Logger.getLogger(ClickatellCallback.class);
    private WebUIUtility webUtility;
    private ClickatellMessagingService clickatellMessagingService;

    @Override
    public void init() throws ServletException {
            super.init();
            // getRequiredWebApplicationContext throws IllegalStateException when no root context
            // is registered, so the servlet fails to start rather than serving requests with a
            // null service.
            WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
            setWebUtility((WebUIUtility)wac.getBean(getWebUtilityBeanName()));
            // The service is looked up once here and shared by all request threads; the container
            // finishes init before any doGet or doPost runs.
            clickatellMessagingService = webUtility.getClickatellMessagingService();
    }

    /**
     * The checks run in order and the first match wins, so a request carrying ntfn_id and node_id
     * is treated as a status update even if it also has apiMsgId and cliMsgId.
     */
    private void processServlet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        //if ntfn_id and node_id not null, this is a status-update
        if (request.getParameter("ntfn_id") != null && request.getParameter("node_id") != null) {
            processStatusUpdate(request);
        } //if api_id and moMsgId != null, this is a two-way SMS
        else if (request.getParameter("api_id") != null && request.getParameter("moMsgId") != null) {
            processTwoWay(request);
        } //if apiMsgId and cliMsgId != null, this is a delivery receipt
        else if (request.getParameter("apiMsgId") != null && request.getParameter("cliMsgId") != null) {
            processCallback(request);
        } else {
            // Unmatched requests are only logged at debug level and the response is left
            // untouched.
            logger.debug("Call made to ClickatellCallback.jsp servlet without applicable parameters.");
        }

    }

    private void processCallback(HttpServletRequest request) throws ServletException, IOException {
        String apiMsgId = request.getParameter("apiMsgId");
        String cliMsgId = request.getParameter("cliMsgId");
        String to = request.getParameter("to");
        Date timestamp;
        try {
          String parameter = request.getParameter("timestamp");
            timestamp = convertUnixTimestampToDate(parameter);
        } catch (Exception e) {
            timestamp = new Date();
        }
        String from = request.getParameter("from");
        String status = request.getParameter("status");
        String charge = request.getParameter("charge");
        clickatellMessagingService.processCallback(apiMsgId, cliMsgId, from, to, timestamp, charge, ClickatellStatus.convertToEnum(status));
    }

    /**
     * Treats the value as whole seconds since the epoch and multiplies by 1000 for the millisecond
     * Date constructor, e.g. " 1300000000 " trims to 1300000000 and becomes 1300000000000 ms.
     * Throws on null or non-numeric input, so callers must catch.
     */
    Date convertUnixTimestampToDate(String parameter) {
      //The parameter can be received with some spaces around. Trim it to avoid NumberFormatException
      return new Date(Long.valueOf(parameter.trim()) * 1000);
    }

    private void processTwoWay(HttpServletRequest request) throws ServletException, IOException {
        String apiId = request.getParameter("api_id");
        String from = request.getParameter("from");
        String to = request.getParameter("to");

        // A fresh SimpleDateFormat per request, since instances of that class are not thread-safe;
        // the text is read in the server's default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date timestamp;

        try {
            String param = request.getParameter("timestamp");
            if (param != null) {
              // The value is URL-decoded first, so "+" becomes a space and "%3A" becomes ":"
              // before it is matched against the pattern.
              timestamp = df.parse(URLDecoder.decode(param, "UTF-8"));
            } else {
              timestamp = new Date();
              logger.debug("Failed to receive timestamp.");
            }
        } catch (ParseException e) {
            timestamp = new Date();
            logger.debug("Invalid date-time format", e);
        }

        String charset = request.getParameter("charset");
        // An empty charset counts as absent, so the service only ever sees null or a non-empty
        // value; udh gets the same treatment below.
        if (charset != null && charset.isEmpty()) {
            charset = null;
        }

        String udh = request.getParameter("udh");
        if (udh != null && udh.isEmpty()) {
            udh = null;
        }

        String text = request.getParameter("text");

        clickatellMessagingService.processTwoWayMessage(apiId, (long)-1, from, to, timestamp, charset, udh, text);
    }

    private void processStatusUpdate(HttpServletRequest request) throws ServletException, IOException {
        // processServlet has already ruled out null here, but both ids must be numeric:
        // Long.valueOf throws NumberFormatException on anything else, and it propagates out of the
        // request.
        Long ntfn_id = Long.valueOf(request.getParameter("ntfn_id"));
        Long node_id = Long.valueOf(request.getParameter("node_id"));
        String response_body = request.getParameter("response_body");
        clickatellMessagingService.processStatusUpdate(ntfn_id, node_id, response_body);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processServlet(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processServlet(request, response);
    }

    public String getWebUtilityBeanName() {
        // Read from the servlet's init parameters; init uses it as the bean name to look up.
        return getInitParameter("webUtilityBeanName");
    }

    public void setWebUtility(WebUIUtility webUtility) {
        this.webUtility = webUtility;
    }
}

/*
 * Talks over HTTP to a cloud agent whose base URL and basic-auth credentials are fixed at
 * construction: it fetches invocation logs, creates tickets and checks OAuth credentials, and it
 * also posts to an endpoint's own host to test that endpoint's credentials. Each call opens a
 * fresh HttpClientAdapter in try-with-resources, builds a client with preemptive basic auth when
 * both user and password are non-blank, then sends a GET or a JSON POST. The status and the whole
 * body are copied into a GetResponse or PostResponse before the HTTP response closes, so callers
 * only ever handle an int and a String. Closing the adapter then closes the client and shuts down
 * its single-connection manager.
 */
package com.quabelor.reb.services.integrations;

import com.google.common.io.CharStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quabelor.model.integrations.IntegrationEndpoint;
import com.quabelor.model.integrations.IntegrationTicketRequest;
import com.quabelor.model.integrations.OAuthValidationRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("WeakerAccess")
public class IntegrationConfigurationPublisher {
    /**
     * Created in the instance initializer and used here only to decrypt an endpoint's stored
     * password before it is sent.
     */
    transient IntegrationService integrationService;

    {
        integrationService = new IntegrationServiceImpl();
    }
    
    /**
     * HTML escaping is off so characters such as < and = are written as they are; serializeNulls
     * writes null fields as JSON null; OAuthCredsValidationResult is read by its own deserializer.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .serializeNulls()
            .registerTypeAdapter(OAuthCredsValidationResult.class, new OAuthCredsValidationResultDeserializer())
            .create();

    /**
     * Every cloud agent URL is cloudAgentHost joined directly with this path, so a trailing slash
     * on the host would give a double slash.
     */
    private static final String API_CONTEXT_PATH = "/api/integration/1";

    private final String cloudAgentHost;
    private final String cloudAgentUser;
    private final String cloudAgentPassword;

    public IntegrationConfigurationPublisher(String cloudAgentHost, String cloudAgentUser, String cloudAgentPassword) {
        this.cloudAgentHost = cloudAgentHost;
        this.cloudAgentUser = cloudAgentUser;
        this.cloudAgentPassword = cloudAgentPassword;
    }

    /**
     * Any status of 300 or above fails, redirects included; for example 299 passes and 301 throws.
     */
    private void validateStatusCode(int status) {
        if (status >= 300)
            throw new RuntimeException("Failed to get log status; server replied " + status);
    }

    /**
     * Returns null for a null or blank name without making a request.
     */
    String getLogFileContents(String logFileName) throws IOException, URISyntaxException {
        if (StringUtils.isBlank(logFileName)) {
            return null;
        }

        // For "abc.log.gz" the execution id is "abc"; the replace is case-sensitive while the gzip
        // check below is not, so "ABC.LOG.GZ" keeps its suffix in the id yet is still read as
        // gzip.
        String executionId = logFileName.replace(".log.gz", "");
        String remoteHostUrl = cloudAgentHost + API_CONTEXT_PATH + "/invocations/" + executionId + "/log";
        try (HttpClientAdapter adapter = new HttpClientAdapter()) {
            return adapter
                    .buildHttpClient(cloudAgentHost, cloudAgentUser, cloudAgentPassword)
                    .get(remoteHostUrl, logFileName.toLowerCase().endsWith(".gz"))
                    .validate(this::validateStatusCode)
                    .getResponseBodyAsString();
        } catch (RuntimeException e) {
            // Status failures and body-read failures arrive as RuntimeExceptions and are wrapped
            // here with the URL, while IOException and URISyntaxException pass through unwrapped.
            throw new RuntimeException("Exception getting logfile contents from " + remoteHostUrl, e);
        }
    }

    /**
     * Returns the raw status code without validation, so a caller must check for error codes; the
     * response body is read and then dropped.
     */
    public int createIntegrationTicket(IntegrationTicketRequest ticketRequest) throws IOException, URISyntaxException {
        String remoteHostUrl = cloudAgentHost + API_CONTEXT_PATH + "/tickets";
        try (HttpClientAdapter adapter = new HttpClientAdapter()) {

            return adapter
                    .buildHttpClient(cloudAgentHost, cloudAgentUser, cloudAgentPassword)
                    .post(remoteHostUrl, ticketRequest)
                    .getResponseCode();
        }
    }

    public OAuthCredsValidationResult validateOauthCreds(IntegrationEndpoint endpoint) throws IOException, URISyntaxException {
        String remoteHostUrl = cloudAgentHost + API_CONTEXT_PATH + "/oauth2/validation";
        // The request is built from the endpoint before the adapter opens, so any failure there
        // happens before a connection is made.
        OAuthValidationRequest validationRequest = new OAuthValidationRequest(endpoint);
        try (HttpClientAdapter adapter = new HttpClientAdapter()) {
            String json = adapter
                    .buildHttpClient(cloudAgentHost, cloudAgentUser, cloudAgentPassword)
                    .post(remoteHostUrl, validationRequest)
                    .getResponseBodyAsString();
            // The body is parsed whatever the status. An empty body makes Gson return null.
            return GSON.fromJson(json, OAuthCredsValidationResult.class);
        }
    }

    public ServiceNowCredsValidationResult validateServiceNowCreds(IntegrationEndpoint endpoint) throws IOException, URISyntaxException {
        // Only the host of the endpoint URL is kept: the scheme is forced to https, the path is
        // replaced, and any port in the URL is not used.
        URI uri = new URI(endpoint.getUrl());
        String remoteHostUrl = "https://"+ uri.getHost() + "/api/x_xma_quabelor/xm/engage";
        ServiceNowCredsValidationResult result = new ServiceNowCredsValidationResult();

        try (HttpClientAdapter adapter = new HttpClientAdapter()) {
            // Authenticates with the endpoint's own username and decrypted password instead of the
            // cloud agent credentials.
            Integer statusCode = adapter
                    .buildHttpClient(uri.getHost(), endpoint.getUsername(), integrationService.decryptPassword(endpoint.getPassword()))
                    .post(remoteHostUrl, null)
                    .getResponseCode();
            result.setCode(statusCode);

        } catch (UnknownHostException exception) {
            // An unknown host is reported as status 404 rather than thrown; other IOExceptions
            // still propagate to the caller.
            result.setCode(404);
        }

        return result;
    }

    public String getCloudAgentHost() {
        return cloudAgentHost;
    }

    public String getCloudAgentUser() {
        return cloudAgentUser;
    }


    /**
     * Single-use wrapper: buildHttpClient must run before post or get, which use the client it
     * stores, and the whole object is closed after one request.
     */
    private static class HttpClientAdapter implements AutoCloseable {

        /**
         * 15000 ms is applied as the socket read timeout in both the socket and request configs;
         * no connect timeout is set here.
         */
        private static final int CONNECTION_TIMEOUT = 15 * 1000;
        
        /**
         * This manager holds only one connection, which fits the one-request-per-adapter use
         * above.
         */
        private final BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager();
        private final RequestConfig requestConfig;
        private final HttpClientContext context;
        private HttpUriRequest request;
        private CloseableHttpClient httpClient;
        
        HttpClientAdapter() {
            SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(CONNECTION_TIMEOUT).build();
            connectionManager.setSocketConfig(socketConfig);
            requestConfig = RequestConfig.custom().setSocketTimeout(CONNECTION_TIMEOUT).build();
            // The context carries the auth cache filled by buildHttpClient; post passes it to
            // execute, get does not.
            context = HttpClientContext.create();
        }


        HttpClientAdapter buildHttpClient(String hostStr, String username, String password) throws URISyntaxException, IOException {
            HttpClientBuilder builder = HttpClientBuilder.create();
            HttpHost host = HttpHost.create(hostStr);
            builder.setDefaultRequestConfig(requestConfig);
            builder.setConnectionManager(connectionManager);
            // Auth is set up only when both username and password are non-blank; otherwise
            // requests go out with no credentials.
            if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
                AuthScheme authScheme = new BasicScheme();
                AuthScope authScope = new AuthScope(host.getHostName(), host.getPort());
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(authScope, credentials);
                builder.setDefaultCredentialsProvider(credentialsProvider);
                context.setCredentialsProvider(credentialsProvider);
                AuthCache authCache = new BasicAuthCache();
                // Caching a BasicScheme for the host makes requests that use this context send
                // basic auth on the first try, without waiting for a 401 challenge.
                authCache.put(host, authScheme);
                context.setAuthCache(authCache);
            }

            // Returns this so the build, request and response calls can be chained.
            this.httpClient = builder.build();
            return this;
        }

        public PostResponse post(String uriStr, Object content) throws IOException, URISyntaxException {
            HttpPost postRequest = new HttpPost(new URI(uriStr));
            postRequest.setEntity(toRequestEntity(content));

            // PostResponse reads the whole body in its constructor, which must happen before this
            // try closes the response.
            try (CloseableHttpResponse response = httpClient.execute(postRequest,context)) {
                return new PostResponse(response);
            }
        }

        public GetResponse get(String uriStr, boolean gzipMode) throws IOException, URISyntaxException {
            HttpGet getRequest = new HttpGet(new URI(uriStr));

            // Without the context there is no preemptive auth, so a GET relies on the builder's
            // credentials provider answering a challenge.
            try (CloseableHttpResponse response = httpClient.execute(getRequest)) {
                return new GetResponse(response, gzipMode);
            }
        }

        private HttpEntity toRequestEntity(Object content) throws UnsupportedEncodingException {
            String jsonStr = GSON.toJson(content);
            jsonStr = new String(jsonStr.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            return new StringEntity(jsonStr, ContentType.APPLICATION_JSON);
        }

        @Override
        public void close() {
            // The client is closed before its connection manager is shut down; finalize may call
            // close again if the adapter is garbage-collected.
            IOUtils.closeQuietly(httpClient);
            connectionManager.shutdown();
        }

        @Override
        public void finalize() {
            close();
        }
    }

    /**
     * Lets a caller reject a status by throwing; validateStatusCode is passed in as a method
     * reference.
     */
    private interface StatusValidator {
        void validate(int statusCode);
    }

    /**
     * POST bodies are always read as plain text, never gunzipped.
     */
    private static class PostResponse extends GetResponse {
        PostResponse(CloseableHttpResponse response) {
            super(response, false);
        }
    }

    private static class GetResponse {
        private final int responseCode;
        private final String responseBody;

        GetResponse(CloseableHttpResponse response, boolean gzipMode) {
            // The status is captured before the body is read, so it is kept even for an empty
            // body.
            responseCode = response.getStatusLine().getStatusCode();
            // Stays empty for a response without a body (e.g. 204); a failure while reading the
            // body is rethrown as a RuntimeException.
            String responseBody = "";
            
            try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
            // If gzipMode is set but the body is not gzip data, the GZIPInputStream constructor
            // throws and the failure is rethrown below.
            InputStream is = gzipMode ? new GZIPInputStream(entity.getContent()) : entity.getContent();
            Charset charSet = StandardCharsets.UTF_8;
            // The body is always decoded as UTF-8, whatever charset the response headers declare.
            responseBody = CharStreams.toString(new InputStreamReader(is, charSet));
            // Consuming the entity releases the connection back to its manager once the stream has
            // been fully read.
            EntityUtils.consume(response.getEntity());
            }
            } catch (Exception e) {
            	throw new RuntimeException("Failed to read response body", e);
            }
            this.responseBody = responseBody;
        }
        
        /**
         * Returns this so validation fits into a call chain; a validator rejects a status by
         * throwing.
         */
        GetResponse validate(StatusValidator validator) {
            validator.validate(responseCode);
            return this;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getResponseBodyAsString() {
            return responseBody;
        }
    }

}

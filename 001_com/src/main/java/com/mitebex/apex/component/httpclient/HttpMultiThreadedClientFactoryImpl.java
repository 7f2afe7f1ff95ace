/*
 * Builds one pooled Apache HttpClient at construction and hands the same instance to every caller,
 * so all requests share a single connection pool and one set of timeout settings. destroy runs
 * before the bean is discarded and closes the client, then its pool, ignoring any IOException from
 * either close.
 */
package com.mitebex.apex.component.httpclient;

import jakarta.annotation.PreDestroy;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Provides HttpClient instances.  Configures a HttpClient with Connection Pooling
 * Thread-Safe configuration
 */
public class HttpMultiThreadedClientFactoryImpl implements HttpMultiThreadClientFactory {
	private final PoolingHttpClientConnectionManager connectionManager;
	private final RequestConfig requestConfig;
	private final CloseableHttpClient httpClient;

	public HttpMultiThreadedClientFactoryImpl(int soTimeout, int connectionTimeout, int maxTotalConnections) {
		connectionManager = new PoolingHttpClientConnectionManager();
		connectionManager.setMaxTotal(maxTotalConnections);
		// The per-route limit equals the total, so a single host may use the whole pool.
		connectionManager.setDefaultMaxPerRoute(maxTotalConnections);

		// A linger of 0 makes close drop the socket at once instead of waiting to send unsent
		// data. soTimeout is applied both here and as the request socket timeout.
		SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(soTimeout).setSoLinger(0).build();

		connectionManager.setDefaultSocketConfig(socketConfig);

		requestConfig = RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(soTimeout).build();
		HttpClientBuilder builder = HttpClientBuilder.create();
		builder.setDefaultRequestConfig(requestConfig);
		builder.setConnectionManager(connectionManager);
		httpClient = builder.build();
	}

	@Override
	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}

	@PreDestroy
	public void destroy() {
		IOUtils.closeQuietly(httpClient);
		IOUtils.closeQuietly(connectionManager);
	}

}

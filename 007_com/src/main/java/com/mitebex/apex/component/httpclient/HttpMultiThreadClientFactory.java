package com.mitebex.apex.component.httpclient;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Provides a thread-safe HttpClient that shares one connection pool.
 */
public interface HttpMultiThreadClientFactory {

	/**
	 * @return the shared client; callers must not close it
	 */
	CloseableHttpClient getHttpClient();
}

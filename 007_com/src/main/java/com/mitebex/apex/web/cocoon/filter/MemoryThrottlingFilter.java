/*
 * Rejects each request with HTTP 503 once the JVM heap in use reaches a set percentage of the
 * maximum heap; otherwise it passes the request down the filter chain. The percentage comes from
 * setThreshold. getMaxAllowedBytes turns it into a byte limit once and caches that limit.
 * doFilterInternal compares the current heap use with the limit on every request.
 */
package com.mitebex.apex.web.cocoon.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * This filter implements memory throttling for the application to prevent memory overload.
 */
public class MemoryThrottlingFilter // NOSONAR
									extends OncePerRequestFilter {
	protected final Log logger = LogFactory.getLog(getClass());
	private static final int MAX_THRESHOLD = 100;
	private static final int BYTES_PER_MEGABYTE = 1024 * 1024;
	/**
	 * Defaults to 0 if never set, which makes the byte limit 0, so every request is rejected
	 * because used memory is always >= 0.
	 */
	private long threshold;
	/**
	 * -1 means "not computed yet". After the first call to getMaxAllowedBytes the value is fixed,
	 * so a threshold set later has no effect.
	 */
	private long maxAllowedBytes = -1;

	/**
	 * Returns the memory threshold percentage configured for the app.
	 * @return The threshold percentage to apply, between 0 and MAX_THRESHOLD inclusive.
	 * @throws IllegalArgumentException if the threshold is outside the allowed range.
	 */
	public long getThreshold() throws IllegalArgumentException // NOSONAR
	{
		// The range is checked on read rather than in the setter. A bad value therefore shows up
		// as IllegalArgumentException on the first request that needs the limit, or on the first
		// debug log.
		if (threshold < 0 || threshold > MAX_THRESHOLD) {
			throw new IllegalArgumentException("The MemoryThrottlingFilter threshold must be in range [0..100]: it is "
					+ threshold + " see /WEB-INF/web.xml");
		}
		return threshold;
	}

	/**
	 * Configures the threshold percentage to apply.
	 */
	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}

	/**
	 * Returns the currently used memory on the server in bytes.
	 */
	public long getCurrentlyUsedBytes() {
		// Counts only the heap the JVM has already committed (total minus free within it), not the
		// uncommitted room up to maxMemory.
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	/**
	 * Returns the maximum allowed memory on the server in bytes.
	 */
	public long getMaxAllowedBytes() {
		// Multiplies before dividing to keep precision. For example, a 1 GiB max heap (1073741824)
		// at threshold 80 gives 85899345920 / 100 = 858993459 bytes.
		if (maxAllowedBytes == -1)
			maxAllowedBytes = (Runtime.getRuntime().maxMemory() * getThreshold()) / MAX_THRESHOLD;

		return maxAllowedBytes;
	}

	/**
	 * Determines whether the currently allocated usage of the server exceeds the maximum allowed.
	 *
	 * @param request
	 *            The incoming HTTP request.
	 * @param response
	 *            The outgoing HTTP response.
	 * @param filterChain
	 *            The chain of filters to apply to the request.
	 */
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("MemoryThrottlingFilter: Threshold is " + getThreshold());
			logger.debug("MemoryThrottlingFilter: Free Memory is "
					+ Runtime.getRuntime().freeMemory() / BYTES_PER_MEGABYTE + "MB.");
			logger.debug("MemoryThrottlingFilter: Max Memory is "
					+ Runtime.getRuntime().maxMemory() / BYTES_PER_MEGABYTE + "MB.");
			logger.debug("MemoryThrottlingFilter: Total Memory is "
					+ Runtime.getRuntime().totalMemory() / BYTES_PER_MEGABYTE + "MB.");
			logger.debug("MemoryThrottlingFilter: Max Allowed Usage is " + getMaxAllowedBytes() / BYTES_PER_MEGABYTE
					+ "MB.");
			logger.debug("MemoryThrottlingFilter: Currently Used Memory is " + getCurrentlyUsedBytes()
					/ BYTES_PER_MEGABYTE + "MB.");
		}
		// The check uses >= so reaching the limit exactly already counts as overloaded. In that
		// case the chain is never invoked.
		if (getCurrentlyUsedBytes() >= getMaxAllowedBytes()) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
					"Service unavailable; the server cannot process your request at this time. "
					+ "Please try again later.");
		} else {
			filterChain.doFilter(request, response);
		}
	}

}

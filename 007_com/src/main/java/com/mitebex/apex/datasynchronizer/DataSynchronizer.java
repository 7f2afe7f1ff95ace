package com.mitebex.apex.datasynchronizer;

import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * 
 * Interface to represent the functionality that the DataSynchronizer module exposes.
 * 
 */
public interface DataSynchronizer {
	/**
	 * Sets the configuration stream, which should be in XML format.
	 * 
	 * @param configStream - xml input stream for configuration
	 * 
	 * @throws IOException
	 */
	public void setConfigStream(InputStream configStream) throws IOException;
	
	/**
	 * Process the configuration and returns the resulting reports for each company
	 * 
	 * @param synchronizationName - name of the sync for the audit log
	 * @return set of ReportKeepers, one for each company
	 */
	public Set<ReportKeeper> process(String synchronizationName);
}

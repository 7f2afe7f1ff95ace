/*
 * Holds an array of SoapClusterItem entries behind a plain getter and setter.
 */
package com.mitebex.apex.web.soap;

public class SoapClusterList {
	SoapClusterItem[] cluster;

	public SoapClusterItem[] getCluster() {
		return cluster;
	}

	public void setCluster(SoapClusterItem[] cluster) {
		this.cluster = cluster;
	}
	
}

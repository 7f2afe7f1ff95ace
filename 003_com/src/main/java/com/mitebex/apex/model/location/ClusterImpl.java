package com.mitebex.apex.model.location;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.Status;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ClusterImpl extends TelviRoAuditableModelObject implements Cluster {

	private static final long serialVersionUID = 1595137111457018797L;

	private String name;
	
	private String description;
	
	private Status status;
	
	private ClusterType type;
	
	private Set<Node> nodes;
	
	private Set<Site> sites;
	
	private Long deletedId = -1L;
	
	private static final String[] STRINGS = { decode(""), decode("") };
	
	// Strings are stored XOR-masked and unmasked on class load
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 119;
					break;
				case 1:
					mask = 95;
					break;
				case 2:
					mask = 126;
					break;
				case 3:
					mask = 70;
					break;
				default:
					mask = 22;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Constructs a new cluster
	 */
	public ClusterImpl() {
		super();
		status = Status.ACTIVE;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#getName()
	 */
	public String getName() {
		return name;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#setName(java.lang.String)
	 */
	public void setName(String name) {
		checkLength(STRINGS[0], name, null, 100);
		this.name = name;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#getDescription()
	 */
	public String getDescription() {
		return description;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#setDescription(java.lang.String)
	 */
	public void setDescription(String description) {
		checkLength(STRINGS[1], description, null, 250);
		this.description = description;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#getStatus()
	 */
	public Status getStatus() {
		return status;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#setStatus(com.mitebex.apex.model.Status)
	 */
	public void setStatus(Status status) {
		this.status = status;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#getType()
	 */
	public ClusterType getType() {		
		return type;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#setType(com.mitebex.apex.model.location.ClusterType)
	 */
	public void setType(ClusterType type) {
		this.type = type;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#getNodes()
	 */
	public Set<Node> getNodes() {
		return nodes;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#setNodes(java.util.Set)
	 */
	public void setNodes(Set<Node> nodes) {
		this.nodes = nodes;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#addNode(com.mitebex.apex.model.location.Node)
	 */
	public void addNode(Node node) {
		if(getNodes() == null) {
			setNodes(new HashSet<Node>());
		}
		getNodes().add(node);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#removeNode(com.mitebex.apex.model.location.Node)
	 */
	public void removeNode(Node node) {
		getNodes().remove(node);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#purgeNodes()
	 */
	public void purgeNodes() {
		if(hasNodes()) {
			Iterator<Node> iterator = getNodes().iterator();
			while(iterator.hasNext()) {
				iterator.next().orphanFromCluster();
				iterator.remove();
			}
		}
	}

	public boolean hasNodes() {
		return (getNodes() != null && !getNodes().isEmpty());
	} 
	
	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#getSites()
	 */
	public Set<Site> getSites() {
		if(sites == null) {
			sites = new HashSet<Site>();
		}
		
		return sites;
	}
	
	public SortedSet<Site> getOrderedSites() {
		SortedSet<Site> orderedSite = new TreeSet(getSites());
		return orderedSite;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#setSites(java.util.Set)
	 */
	public void setSites(Set<Site> sites) {
		this.sites = sites;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#addSite(com.mitebex.apex.model.location.Site)
	 */
	public void addSite(Site site) {
		getSites().add(site);
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.model.location.Cluster#removeSite(com.mitebex.apex.model.location.Site)
	 */
	public void removeSite(Site site) {
		getSites().remove(site);
	}

	public List<Object> registerMyEquates() {
		return createEquatesList(getName(), getType());
	}
	
	//	this compare to will allow for sorting when added
	//	to lists
	public int compareTo(Object obj) {
		Cluster rhs = (Cluster) obj;
		int retVal = getName().compareTo(rhs.getName());

		if(retVal == 0)
			return getType().getName().compareTo(rhs.getType().getName());
		else
			return retVal;
	}
	
	/**
	 * Specifies whether this cluster is deleted (soft delete).
	 * @return true, if deleted
	 */
	public boolean getIsDeleted() {
		return getDeletedId() != -1;
	}

	/**
	 * Sets this objects deleted flag
	 * @param isDeleted the isDeleted to set
	 */
	public void setIsDeleted(boolean isDeleted) {
		if(isDeleted) {
			setDeletedId(getId());
			if(getNodes() != null) {
				getNodes().clear();
			}
			getSites().clear();
		} else {
			setDeletedId(-1L);
		}
	}

	/**
	 * Gets the deleted ID (equal to row ID if deleted, -1 if not).
	 * @return the deletedId
	 */
	public Long getDeletedId() {
		return deletedId;
	}

	/**
	 * Sets the deleted ID (equal to row ID if deleted, -1 if not).
	 * @param deletedId the deletedId to set
	 */
	public void setDeletedId(Long deletedId) {
		this.deletedId = deletedId;
	}

}

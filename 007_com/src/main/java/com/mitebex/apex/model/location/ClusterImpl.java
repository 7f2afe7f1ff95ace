/*
 * Holds a cluster's name, description, status, type, node set and site set, and deletes it softly
 * through a deleted id instead of removal. A deletedId of -1 means live, and marking the cluster
 * deleted copies its id there and empties both sets. Ordering and equates both use name, then
 * type. The name and description setters run checkLength before they store.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.Status;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ClusterImpl extends TelviRoAuditableModelObject implements Cluster{
	
	private long id;
	private String name;
	private String description;
	private Status status;
	private ClusterType type;
	private Set<Node> nodes;
	private Set<Site> sites;
	/**
	 * -1 is the "not deleted" value that getIsDeleted tests; setIsDeleted(true) replaces it with
	 * the id.
	 */
	private Long deletedId = -1L;

	// encoded field labels used for length validation
	private static final String[] LABELS = { decode(""), decode("") };

	public ClusterImpl() {
		// New clusters start ACTIVE.
		this.status = Status.ACTIVE;
	}

	@Override
	public long getId() {
		return id;
	}
	@Override
	public void setId(long id) {
		this.id = id;
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		// The check runs before assignment, so if it throws, the old name stays.
		checkLength(LABELS[1], name, null, 100);
		this.name = name;
	}
	@Override
	public String getDescription() {
		return description;
	}
	@Override
	public void setDescription(String description) {
		checkLength(LABELS[0], description, null,250);
		this.description = description;
	}
	@Override
	public Status getStatus() {
		return status;
	}
	@Override
	public void setStatus(Status status) {
		this.status = status;
	}
	@Override
	public ClusterType getType() {
		return this.type;
		
	}
	@Override
	public void setType(ClusterType type) {
		this.type = type;
	}
	@Override
	public Set<Node> getNodes() {
		return nodes;
	}
	@Override
	public void setNodes(Set<Node> nodes) {
		this.nodes = nodes;
	}
	@Override
	public void addNode(Node node){
		// The node set is created on the first add, but removeNode expects it to exist already.
		if(this.getNodes() == null){
			this.setNodes( new HashSet<Node>() );
		}
		this.getNodes().add(node);
	}
	@Override
	public void removeNode(Node node) {
		this.getNodes().remove(node);
	}	
	@Override
	public void purgeNodes(){
		if (this.hasNodes()){
			// Removing through the iterator lets each node be orphaned and dropped in one pass
			// without a ConcurrentModificationException.
			Iterator<Node> iter = this.getNodes().iterator();
			while (iter.hasNext()) {
				Node node = (Node)iter.next();
				node.orphanFromCluster();
				iter.remove();	
			}
		}
	}
	public boolean hasNodes(){
		if (this.getNodes() != null && !this.getNodes().isEmpty()){
			return true;
		}
		return false;
	}
	@Override
	public Set<Site> getSites() {
		// Creating the set here means addSite, getOrderedSites and setIsDeleted never get null.
		if (sites == null) {
			sites = new HashSet<Site>();
		}
		return sites;
	}
	public SortedSet<Site> getOrderedSites(){
		// The TreeSet copy is sorted by Site's natural order and leaves the live set unchanged.
		return new TreeSet<Site>(this.getSites());
	}
	@Override
	public void setSites(Set<Site> sites) {
		this.sites = sites;
	}
	@Override
	public void addSite(Site site) {
		this.getSites().add(site);	
	}
	@Override
	public void removeSite(Site site) {
		this.getSites().remove(site);
	}
	
	@Override
	public List<Object> registerMyEquates() {
		return createEquatesList(new Object[]{getName(),getType()});
	}
		
	@Override
	public int compareTo(Object o) {
		Cluster cluster = (Cluster)o;
		// "Alpha" against "Beta" gives a negative result, and only equal names fall through to
		// comparing type names.
		int compare = this.getName().compareTo(cluster.getName());
		if(compare == 0) {
			compare = this.getType().getName().compareTo(cluster.getType().getName());
		}
		return compare;
	}
	@Override
	public boolean getIsDeleted() {
		// Any value other than -1 means deleted, so an id of 0 still counts.
		if(this.getDeletedId().longValue() != -1L){
			return true;
		}
		return false;
	}
	@Override
	public void setIsDeleted(boolean b) {
		if(b){
			setDeletedId(this.id);
			// Nodes need a null check because they are created lazily, while getSites creates its
			// own empty set.
			if(this.getNodes() != null){
				this.getNodes().clear();
			}
			this.getSites().clear();
		}else{
			// Restoring resets the marker but does not bring back nodes or sites cleared earlier.
			setDeletedId(-1L);
		}
	}

	public Long getDeletedId() {
		return deletedId;
	}
	public void setDeletedId(Long deletedId) {
		this.deletedId = deletedId;
	}

	// XORs each character with a rotating five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		// Position i uses key index i % 5, so the sixth character reuses the first key; interning
		// lets equal results share one instance.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 58;
					break;
				case 1:
					key = 62;
					break;
				case 2:
					key = 39;
					break;
				case 3:
					key = 37;
					break;
				default:
					key = 83;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

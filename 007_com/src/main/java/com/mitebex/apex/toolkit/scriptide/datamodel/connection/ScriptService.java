/*
 * Wraps a generated web-service stub so the IDE can list, check out, check in and delete script
 * items. It translates between the service's flat ScriptItem records (an id, a type code,
 * name/value fields and child items) and the IDE's tree of organization, package, version,
 * script-type and script nodes. Every request carries the user, password and company from the
 * connection info, plus the client IP, an OS user system property and a formatted timestamp. The
 * organization list is fetched once, cached under a lock, and reloaded by refresh. Listing and
 * checkout use the stub's asynchronous calls and block on this object's monitor until a callback
 * fills a reference; delete and check-in call the stub synchronously, and each status goes through
 * throwIfWSError before any data is read.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.connection;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.TelviRoWebServiceStub.CheckInScriptItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.TelviRoWebServiceStub.CheckInScriptItemResponse;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.TelviRoWebServiceStub.CheckOutScriptItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.TelviRoWebServiceStub.CheckOutScriptItemResponse;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.TelviRoWebServiceStub.CheckoutScriptReturn;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.TelviRoWebServiceStub.DeleteScriptItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.TelviRoWebServiceStub.DeleteScriptPackageReturn;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.TelviRoWebServiceStub.ListScriptItemReturn;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.TelviRoWebServiceStub.ListScriptItems;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.TelviRoWebServiceStub.ListScriptItemsResponse;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.TelviRoWebServiceStub.NameValuePair;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.TelviRoWebServiceStub.ScriptItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Node;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Organization;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.OrganizationNode;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.PackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.PackageVersionNode;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Root;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.RootNode;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Script;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptNode;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptPackageNode;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptTypeNode;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.ProgressCallback;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.apache.axis2.AxisFault;

public class ScriptService {

    /**
     * Built once in the constructor and shared by every request this instance sends.
     */
    private final TelviRoWebServiceStub ws;
    private final WebserviceConnectionInfo connectionInfo;
    /**
     * Null until the first load; refresh replaces it with a new list, and all reads and writes
     * happen while holding cacheLock.
     */
    private List<Organization> cachedOrganizations;
    /**
     * Must be reentrant, because getCachedOrganizations holds it while calling refresh, which
     * locks it again on the same thread.
     */
    private final Lock cacheLock = new ReentrantLock();

    // Encoded string table, decoded once when the class is loaded.
    private static final String[] STRINGS;
    
    static {
        // Holds 25 entries, and the code below references indices up to 23.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * Each character is XORed with a mask that repeats every five positions, and the string is
     * then interned; applying the same XOR again gives back the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 69;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 57;
                    break;
                default:
                    mask = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    /**
     * Package-private, so instances are created within this package. A bad URL surfaces as an
     * unchecked RuntimeException whose message includes the URL, with the AxisFault as its cause.
     */
    ScriptService(WebserviceConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
        try {
            ws = new TelviRoWebServiceStub(connectionInfo.getURL());
            ws._getServiceClient().getOptions().setTimeOutInMilliSeconds(0);
            ws._getServiceClient().getOptions().setProperty(
                STRINGS[22], false);
        } catch (AxisFault fault) {
            throw new RuntimeException(
                STRINGS[23] + connectionInfo.getURL(), fault);
        }
    }

    // Loads the organization list on first use, under the cache lock.
    private List<Organization> getCachedOrganizations() {
        // Returns the cached list object itself, so every caller shares the same instances until
        // the next refresh.
        try {
            // The lock is taken here and again inside refresh; the hold count drops back to zero
            // only after both finally blocks run.
            cacheLock.lock();
            if (cachedOrganizations == null) {
                refresh();
            }
            return cachedOrganizations;
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Sends a list request, waits for the callback, converts each returned organization item into
     * an OrganizationNode subtree and stores the result as the cache. Readers using the lock
     * cannot see the half-filled list, because the lock is held until the end.
     */
    public void refresh() {
        try {
            cacheLock.lock();
            // A null value means no callback has run yet. Both the success and the error handler
            // store a response, so the wait loop below ends either way.
            final AtomicReference<Object> respRef = new AtomicReference<Object>();
            TelviRoWebServiceCallbackHandler respHandler
                = new TelviRoWebServiceCallbackHandler()
            {

                public void receiveResultListScriptItems(ListScriptItemsResponse response) {
                    respRef.set(response);
                    handlerNotify();
                }

                // Turns a transport failure into a response whose status is the exception's
                // message, so it goes through the same status check as a server reply.
                public void receiveErrorListScriptItems(Exception error) {
                    ListScriptItemsResponse response = new ListScriptItemsResponse();
                    ListScriptItemReturn lsir = new ListScriptItemReturn();
                    lsir.setStatus(error.getLocalizedMessage());
                    response.set_return(lsir);
                    respRef.set(response);
                    handlerNotify();
                }
            };
            ListScriptItems items = new ListScriptItems();
            items.setUser(connectionInfo.getUser());
            items.setPassword(connectionInfo.getPassword());
            items.setCompanyName(connectionInfo.getCompany());
            items.setClientIP(getIp());
            items.setClientOSUser(System.getProperty(STRINGS[1]));
            items.setClientTimestamp(getFormattedDate());
            // Returns at once; the handler runs later on the stub's own thread and calls
            // handlerNotify.
            ws.startListScriptItems(items, respHandler);
            // Wait for the asynchronous callback to deliver a response.
            try {
                // The loop checks the reference again after each wake-up. The 5-second timeout
                // covers a notifyAll that fires before this thread starts waiting, because the
                // next pass then sees the stored response. wait releases only this object's
                // monitor, not cacheLock.
                while (respRef.get() == null) {
                    synchronized (this) {
                        wait(5000);
                    }
                }
            } catch (InterruptedException dontCare) {
                // After an interrupt the cache becomes an immutable empty list and the method
                // returns normally, so later reads see no organizations rather than retrying.
                cachedOrganizations = Collections.emptyList();
                return;
            }
            ListScriptItemReturn lsir 
                = ((ListScriptItemsResponse)respRef.get()).get_return();
            throwIfWSError(lsir.getStatus());
            ScriptItem[] organizations = lsir.getOrganizations();
            // The cache is rebuilt from scratch, in the server's order; the previous node objects
            // are not reused.
            cachedOrganizations = new ArrayList<Organization>(organizations.length);
            for (ScriptItem item : organizations) {
                cachedOrganizations.add(convertToOrganization(item));
            }
        } catch (RemoteException re) {
            throw new RuntimeException(re);
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Wakes every thread waiting on this object. Because refresh and checkoutBranch share the
     * monitor, a callback for one request can wake a waiter of the other, which simply checks its
     * own reference and waits again.
     */
    private void handlerNotify() {
        synchronized (this) {
            notifyAll();
        }
    }
    
    /**
     * Asks the server for the branch identified by the node's id and a type code chosen by the
     * node's class, and returns a new root holding the returned organization subtree. The node
     * must have a non-null id. Unlike refresh, this method neither reads nor updates the cache.
     */
    public Root checkoutBranch(Node node) {
        Validator.nonnull(node);
        try {
            CheckOutScriptItem item = new CheckOutScriptItem();
            item.setUser(connectionInfo.getUser());
            item.setPassword(connectionInfo.getPassword());
            item.setCompanyName(connectionInfo.getCompany());
            item.setClientIP(getIp());
            item.setClientOSUser(System.getProperty(STRINGS[1]));
            item.setClientTimestamp(getFormattedDate());
            ScriptItem key = new ScriptItem();
            key.setId(node.getId().toString());
            // These checks are independent ifs, so a node matching more than one class gets the
            // last matching type code; a node matching none is sent without a type.
            if (node instanceof OrganizationNode) {
                key.setType(STRINGS[5]);
            }
            if (node instanceof ScriptPackageNode) {
                key.setType(STRINGS[4]);
            }
            if (node instanceof PackageVersionNode) {
                key.setType(STRINGS[0]);
            }
            if (node instanceof ScriptNode) {
                key.setType(STRINGS[7]);
            }
            item.setKey(key);
            final AtomicReference<Object> respRef = new AtomicReference<Object>();
            TelviRoWebServiceCallbackHandler respHandler
                = new TelviRoWebServiceCallbackHandler()
            {
    
                public void receiveResultCheckOutScriptItem(
                    CheckOutScriptItemResponse response)
                {
                    respRef.set(response);
                    handlerNotify();
                }
    
                public void receiveErrorCheckOutScriptItem(Exception error) {
                    CheckOutScriptItemResponse response
                        = new CheckOutScriptItemResponse();
                    CheckoutScriptReturn csr = new CheckoutScriptReturn();
                    csr.setStatus(error.getLocalizedMessage());
                    response.set_return(csr);
                    respRef.set(response);
                    handlerNotify();
                }
            };
            ws.startCheckOutScriptItem(item, respHandler);
            try {
                while (respRef.get() == null) {
                    synchronized (this) {
                        wait(5000);
                    }
                }
            } catch (InterruptedException dontCare) {
                // An interrupt yields an empty root with the normal label instead of an exception.
                return new RootNode(Localization.getLabel(STRINGS[6]));
            }
            CheckOutScriptItemResponse response
                = (CheckOutScriptItemResponse)respRef.get();
            throwIfWSError(response.get_return().getStatus());
            // The server replies with a whole organization subtree, which is converted with the
            // same code used for list results.
            ScriptItem organization = response.get_return().getItem();
            RootNode root = new RootNode(Localization.getLabel(STRINGS[6]));
            root.add(convertToOrganization(organization));
            return root;
        } catch (RemoteException re) {
            throw new RuntimeException(re);
        }
    }
    
    /**
     * Returns null when the callback reports cancellation; otherwise it returns a model on a fresh
     * root.
     */
    public TreeModel getTreeModel(ProgressCallback callback) {
        RootNode rootNode = new RootNode(Localization.getLabel(STRINGS[6]));
        buildSubtree(rootNode, callback);
        if (callback.isCanceled()) {
            return null;
        }
        return new DefaultTreeModel(rootNode);
    }

    /**
     * Sets the progress note once, then checks for cancellation before each organization, so a
     * cancel stops the loop part-way.
     */
    private void buildSubtree(RootNode rootNode, ProgressCallback callback) {
        callback.setNote(StandardMessages.newInstance(STRINGS[8]));
        for (Organization organization : getOrganizations()) {
            if (callback.isCanceled()) {
                return;
            }
            
            // The cast holds because every cached entry is built by convertToOrganization. The
            // cached node objects themselves, not copies, are appended to the new root.
            OrganizationNode node = (OrganizationNode) organization;
            // Organizations whose getDepth() is zero are left out of the tree.
            if (node.getDepth() > 0) {
                rootNode.append(node);
            }
        }
        
    }
    
    /**
     * The first call triggers the remote load through the cache.
     */
    public List<Organization> getOrganizations() {
        return getCachedOrganizations();
    }
    
    /**
     * Linear scan in which the first field with a matching name wins; returns null when no field
     * has that name.
     */
    private String findField(ScriptItem si, String name) {
        for (NameValuePair nvp : si.getFields()) {
            if (nvp.getName().equals(name)) {
                return nvp.getValue();
            }
        }
        return null;
    }
    
    /**
     * The organization name comes from a field, while the numeric id is parsed from the item id,
     * so a non-numeric id throws NumberFormatException. Children may be null here, meaning no
     * packages.
     */
    private OrganizationNode convertToOrganization(ScriptItem item) {
        OrganizationNode node = new OrganizationNode(
            Integer.parseInt(item.getId()), findField(item, STRINGS[13]));
        if (item.getChildren() != null) {
            for (ScriptItem child : item.getChildren()) {
                node.add(convertToPackage(child));
            }
        }
        return node;
    }
    
    /**
     * Enum valueOf throws IllegalArgumentException for an unknown type name and
     * NullPointerException when the field is missing. Unlike organizations, packages are expected
     * to have a non-null children array.
     */
    private ScriptPackageNode convertToPackage(ScriptItem item) {
        ScriptPackageNode node = new ScriptPackageNode(new Integer(item.getId()),
            findField(item, STRINGS[13]),
            ScriptPackageType.valueOf(findField(item, STRINGS[12])),
            findField(item, STRINGS[14]));
        for (ScriptItem child :  item.getChildren()) {
            node.add(convertToVersion(child));
        }
        return node;
    }
    
    /**
     * Builds the version node, whose revision is parsed as a long, and then groups the child
     * scripts under one ScriptTypeNode per script type.
     */
    private PackageVersionNode convertToVersion(ScriptItem item) {
        PackageVersionNode node = new PackageVersionNode(new Integer(item.getId()),
            findField(item, STRINGS[0]),
            new Long(findField(item, STRINGS[9])),
            ScriptPackageType.valueOf(findField(item, STRINGS[12])),
            ScriptPackageVersionStatus.valueOf(
                findField(item, STRINGS[15])),
            findField(item, STRINGS[10]));
        // Groups are created in ScriptType declaration order, not server order, and a group is
        // added only if at least one script matched. For example, with an enum order of A then B
        // and children typed B, A, B, the version gets an A group with one script and then a B
        // group with two. Children without a type field are dropped.
        for (ScriptType type : ScriptType.values()) {
            ScriptTypeNode typeNode = new ScriptTypeNode(type);
            boolean hasScript = false;
            for (ScriptItem child :  item.getChildren()) {
                String val = findField(child, STRINGS[12]);
                if ((val != null) && (ScriptType.valueOf(val).equals(type))) {
                    typeNode.add(convertToScript(child));
                    hasScript = true;
                }
            }
            if (hasScript) {
                node.add(typeNode);
            }
        }
        return node;
    }
    
    /**
     * When the content field is absent, the four-argument constructor is used, so the node is
     * built without content rather than with a null content value.
     */
    private ScriptNode convertToScript(ScriptItem item) {
        String content = findField(item, STRINGS[11]);
        if (content == null) {
            return new ScriptNode(new Integer(item.getId()),
                findField(item, STRINGS[13]),
                ScriptType.valueOf(findField(item, STRINGS[12])),
                findField(item, STRINGS[10]));
        } else {
            return new ScriptNode(new Integer(item.getId()),
                findField(item, STRINGS[13]),
                ScriptType.valueOf(findField(item, STRINGS[12])),
                findField(item, STRINGS[10]),
                content);
        }
    }
        
    /**
     * Inverse of the convertTo methods. It sets the type code and fields according to the node
     * class, then converts the children recursively. ScriptTypeNode levels exist only in the local
     * tree, so their scripts become direct children of the version item; for example, a version
     * with one group holding two scripts yields an item with two children. A node that matches no
     * branch keeps no type and no fields, but its children are still converted.
     */
    private ScriptItem convertToItem(Node modelItem) {
        ScriptItem item = new ScriptItem();
        if (modelItem instanceof OrganizationNode) {
            item.setType(STRINGS[5]);
            OrganizationNode node = (OrganizationNode)modelItem;
            NameValuePair nvp = new NameValuePair();
            nvp.setName(STRINGS[13]);
            nvp.setValue(node.getName());
            item.setFields(new NameValuePair[] { nvp });
        }
        if (modelItem instanceof ScriptPackageNode) {
            item.setType(STRINGS[4]);
            ScriptPackageNode node = (ScriptPackageNode)modelItem;
            NameValuePair nvp1 = new NameValuePair();
            nvp1.setName(STRINGS[13]);
            nvp1.setValue(node.getName());
            NameValuePair nvp2 = new NameValuePair();
            nvp2.setName(STRINGS[12]);
            nvp2.setValue(node.getType().name());
            NameValuePair nvp3 = new NameValuePair();
            nvp3.setName(STRINGS[14]);
            nvp3.setValue(node.getDescription());
            item.setFields(new NameValuePair[] { nvp1, nvp2, nvp3 });
        }
        if (modelItem instanceof PackageVersionNode) {
            item.setType(STRINGS[0]);
            PackageVersionNode node = (PackageVersionNode)modelItem;
            NameValuePair nvp1 = new NameValuePair();
            nvp1.setName(STRINGS[0]);
            nvp1.setValue(node.getVersion());
            NameValuePair nvp2 = new NameValuePair();
            nvp2.setName(STRINGS[9]);
            nvp2.setValue(node.getRevision().toString());
            NameValuePair nvp3 = new NameValuePair();
            nvp3.setName(STRINGS[12]);
            nvp3.setValue(node.getType().name());
            NameValuePair nvp4 = new NameValuePair();
            nvp4.setName(STRINGS[15]);
            nvp4.setValue(node.getStatus().name());
            item.setFields(new NameValuePair[] { nvp1, nvp2, nvp3, nvp4 });
        }
        if (modelItem instanceof ScriptNode) {
            item.setType(STRINGS[7]);
            // Read through the Script interface, which supplies the name, type, notes and content
            // sent to the server.
            Script script = (ScriptNode)modelItem;
            NameValuePair nvp1 = new NameValuePair();
            nvp1.setName(STRINGS[13]);
            nvp1.setValue(script.getName());
            NameValuePair nvp2 = new NameValuePair();
            nvp2.setName(STRINGS[12]);
            nvp2.setValue(script.getType().name());
            NameValuePair nvp3 = new NameValuePair();
            nvp3.setName(STRINGS[10]);
            nvp3.setValue(script.getNotes());
            NameValuePair nvp4 = new NameValuePair();
            nvp4.setName(STRINGS[11]);
            nvp4.setValue(script.getContent());
            item.setFields(new NameValuePair[] { nvp1, nvp2, nvp3, nvp4 });
        }
        List<ScriptItem> children = new ArrayList<ScriptItem>();
        for (Enumeration e = modelItem.children(); e.hasMoreElements();) {
            Node modelChild = (Node)e.nextElement();
            if (modelChild instanceof ScriptTypeNode) {
                for (Enumeration e2 = modelChild.children(); e2.hasMoreElements();) {
                    children.add(convertToItem((Node)e2.nextElement()));
                }
            } else {
                children.add(convertToItem(modelChild));
            }
        }
        item.setChildren(children.toArray(new ScriptItem[children.size()]));
        return item;
    }
    
    /**
     * Linear scan of the cached list by id equality; returns null when nothing matches.
     */
    public Organization getOrganization(Integer id) {
		for (Organization org : getCachedOrganizations()) {
			if (org.getId().equals(id)) {
				return org;
			}
		}
		return null;
	}
    
    public ScriptPackage getScriptPackage(Integer organizationId, String name) {
    	// The organizationId must match a cached organization, because the result of
    	// getOrganization is used without a null check.
    	Enumeration children = getOrganization(organizationId).children();
    	while (children.hasMoreElements()) {
    		ScriptPackage sp = (ScriptPackage) children.nextElement();
    		if (sp.getName().equals(name)) {
    			return sp;
    		}
    	}
    	return null;
    }
    
    /**
     * Matches the package by id across all cached organizations rather than by object identity, so
     * a package from a separately checked-out tree is still found. It then compares version names
     * by equality.
     */
    public boolean isPackageVersion(ScriptPackage pkg, String versionName) {
    	for (Organization org : getCachedOrganizations()) {
			Enumeration children = org.children();
			while (children.hasMoreElements()) {
				ScriptPackage sp = (ScriptPackage) children.nextElement();
				if (sp.getId().equals(pkg.getId())) {
					Enumeration childrenOfPackage = sp.children();
					while (childrenOfPackage.hasMoreElements()) {
						PackageVersion version = 
								(PackageVersion) childrenOfPackage.nextElement();
						if (version.getVersion().equals(versionName)) {
							return true;
						}
					}
				}
			}
		}
    	return false;
    }
    
    /**
     * The server identifies what to delete by id and type code alone.
     */
    public boolean deleteScriptVersion(PackageVersion version) {
    	ScriptItem item = new ScriptItem();
    	item.setId(version.getId().toString());
    	item.setType(STRINGS[0]);
    	return deleteItem(item);
    }
    
    public boolean deleteArchived(ScriptPackage pkg) {
    	ScriptItem item = new ScriptItem();
    	item.setId(pkg.getId().toString());
    	item.setType(STRINGS[4]);
    	return deleteItem(item);
    }

	/**
	 * Synchronous call. The boolean returned is the server's in-use flag from the response, read
	 * after the status check passes.
	 */
	private boolean deleteItem(ScriptItem item) {
		try {
			DeleteScriptItem deleteReq = new DeleteScriptItem();
	    	deleteReq.setUser(connectionInfo.getUser());
	    	deleteReq.setPassword(connectionInfo.getPassword());
	    	deleteReq.setCompanyName(connectionInfo.getCompany());
	    	deleteReq.setKey(item);
	    	deleteReq.setClientIP(getIp());
	    	deleteReq.setClientOSUser(System.getProperty(STRINGS[1]));
	    	deleteReq.setClientTimestamp(getFormattedDate());
	    	
	    	DeleteScriptPackageReturn response = ws.DeleteScriptItem(deleteReq).get_return();
	    	throwIfWSError(response.getStatus());
	    	return response.getInUse();
		} catch (RemoteException re) {
			throw new RuntimeException(re);
		}
	}
    
    /**
     * Sends the one organization under modelRoot as a full item tree, then maps each revision
     * update from the server back onto a version node in modelRoot. Updates that match no local
     * version are dropped; a null update array gives an empty list.
     */
    public List<RevisionUpdate> checkInBranch(Root modelRoot) {
        try {
            CheckInScriptItem request = new CheckInScriptItem();
            request.setUser(connectionInfo.getUser());
            request.setPassword(connectionInfo.getPassword());
            request.setCompanyName(connectionInfo.getCompany());
            request.setClientIP(getIp());
            request.setClientOSUser(System.getProperty(STRINGS[1]));
            request.setClientTimestamp(getFormattedDate());
            Enumeration children = modelRoot.children();
            // The root must have exactly one child: zero children or a second child raises
            // IllegalArgumentException before anything is sent.
            if (!children.hasMoreElements()) {
                throw StandardExceptions.newInstance(
                    IllegalArgumentException.class, STRINGS[2]);
            }
            // The cast throws ClassCastException if the single child is not an OrganizationNode.
            Node modelItem = (OrganizationNode)children.nextElement();
            if (children.hasMoreElements()) {
                throw StandardExceptions.newInstance(
                    IllegalArgumentException.class, STRINGS[3]);
            }
            request.setItem(convertToItem(modelItem));
            CheckInScriptItemResponse response = ws.CheckInScriptItem(request);
            throwIfWSError(response.get_return().getStatus());
            TelviRoWebServiceStub.RevisionUpdate[] revisionUpdates
                = response.get_return().getRevisionUpdates();
            if (revisionUpdates == null) {
                return Collections.emptyList();
            }
            
            List<RevisionUpdate> versionUpdates = new ArrayList<RevisionUpdate>();
            for (TelviRoWebServiceStub.RevisionUpdate revUpdate : revisionUpdates) {
                PackageVersion version = findVersion(modelRoot, revUpdate);
                if (version != null) {
                    Long oldRevision = revUpdate.getOldRevision();
                    Long newRevision = revUpdate.getNewRevision();
                    versionUpdates
                        .add(new RevisionUpdate(version, oldRevision, newRevision));
                }
            }
            return versionUpdates;
        } catch (RemoteException re) {
            throw new RuntimeException(re);
        }
    }
    
	/**
	 * A new formatter is made on each call, because SimpleDateFormat keeps mutable state and is
	 * not thread-safe. Non-lenient parsing plus a fixed pattern and time zone give every request a
	 * timestamp in the same format, whatever the local settings.
	 */
	private String getFormattedDate() {
		SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setLenient(false);
        sdf.applyPattern(STRINGS[20]);
        sdf.setTimeZone(TimeZone.getTimeZone(STRINGS[21]));
        return sdf.format(new Date());
	}
    
    /**
     * Starts from the local host address. If that is a loopback address, it walks the network
     * interfaces, taking the last address listed for each one, and stops once the address it holds
     * is not a loopback. It returns null when the lookup fails.
     */
    private String getIp() {
        InetAddress ia;
        try {
            ia = InetAddress.getLocalHost();
            if (ia.isLoopbackAddress()) {
                Enumeration nifs = NetworkInterface.getNetworkInterfaces();
                while (nifs.hasMoreElements() && ia.isLoopbackAddress()) {
                    Enumeration addrs
                        = ((NetworkInterface)nifs.nextElement()).getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        // Each address overwrites ia, so only the last address of an interface is
                        // kept, even if an earlier one on that interface was not a loopback.
                        ia = (InetAddress)addrs.nextElement();
                    }
                }
            }
        } catch (UnknownHostException uhe) {
            ia = null;
        } catch (SocketException se) {
            ia = null;
        }
        byte[] bytes = (ia == null) ? null : ia.getAddress();
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() != 0) {
                sb.append('.');
            }
            // Java bytes are signed, so negative values are shifted back into 0 to 255; for
            // example, -64 + 256 gives 192. A 16-byte IPv6 address comes out as sixteen
            // dot-separated numbers.
            sb.append(b < 0 ? b + 256 : b);
        }
        return sb.toString();
    }
    
    /**
     * Looks only at the first organization under the root and requires its name to match the
     * update's organization name. It then searches packages by name and returns the first version
     * whose revision equals the update's old revision. An old revision of 0 matches the first
     * version in that package.
     */
    private PackageVersion findVersion(Root modelRoot,
        TelviRoWebServiceStub.RevisionUpdate revUpdate)
    {
        Enumeration children = modelRoot.children();
        // Checked only when assertions are enabled; checkInBranch has already ensured the root has
        // a child.
        assert children != null && children.hasMoreElements();
        Organization organization = (Organization)children.nextElement();
        if (!organization.getName().equals(revUpdate.getOrganizationName())) {
            return null;
        }
        for (Enumeration e = organization.children(); e.hasMoreElements();) {
            ScriptPackage pkg = (ScriptPackage)e.nextElement();
            if (pkg.getName().equals(revUpdate.getPackageName())) {
                for (Enumeration e1 = pkg.children(); e1.hasMoreElements();) {
                    PackageVersion version = (PackageVersion)e1.nextElement();
                    long oldRevision = revUpdate.getOldRevision();
                    // version.getRevision() is unboxed here, so the two revisions are compared as
                    // numbers, not as object references.
                    if (oldRevision == 0 || oldRevision == version.getRevision()) {
                        return version;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Two status codes map to authentication and permission exceptions, one code means success and
     * returns quietly, and any other value becomes a WebserviceException that carries the code.
     */
    private void throwIfWSError(String errorCode) {
        if (errorCode.equals(STRINGS[17])) {
            throw new AuthenticationException();
        } else if (errorCode.equals(STRINGS[18])) {
            throw new PermissionException();
        } else if (!errorCode.equals(STRINGS[19])) {
            throw StandardExceptions.newInstance(
                WebserviceException.class, STRINGS[16], errorCode);
        }
    }

}

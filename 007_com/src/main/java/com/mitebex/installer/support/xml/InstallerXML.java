package com.mitebex.installer.support.xml;

import com.mitebex.installer.support.jdbc.SQLItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * <code>InstallerXML</code> is the wrapper style class for the install XML document.
 */
public class InstallerXML extends JDOMDocument
{
	private String versionTo = null;
	public static final String INSTALL_TYPE_CREATE = "db-create";
	public static final String INSTALL_TYPE_UPGRADE = "db-upgrade";
	public InstallerXML (Document document) throws Exception
	{
		super(document);
		// The root name is compared ignoring case. Any other root throws, so every instance is
		// rooted at db-installer.
		validateRootElement();
	}
	
	public InstallerXML (String fileName) throws Exception
	{
		this(fileName, DEFAULT_PARSER);
	}
	
	public InstallerXML (String fileName, String parserPath) throws Exception
	{
		this(new File(fileName), parserPath);
	}
	
	public InstallerXML (File fileIn) throws Exception
	{
		this(fileIn, DEFAULT_PARSER);
	}
	
	public InstallerXML (File fileIn, String parserPath) throws Exception
	{
		super(fileIn, parserPath);
		validateRootElement();
	}
	
	private void validateRootElement () throws Exception
	{
		Element rootElement = getRootElement();
		if (rootElement.getName().compareToIgnoreCase("db-installer") != 0) {
			throw new Exception("Invalid Underlying XML document.  " +
								"Document is not rooted against db-installer");
		}
	}
	
	/**
	 * Only direct children with the given name are searched. The first one whose attribute value
	 * matches, ignoring case, is returned. A null root yields null, so calls can be chained.
	 */
	public Element getElementWithAttribute(Element searchRoot, 
										   String element,
										   String attributeName, 
										   String attributeValue)
	{
		if (searchRoot == null) {
    		return null;
    	}
		List children = searchRoot.getChildren(element);
		Iterator itChildren = children.iterator();
		while (itChildren.hasNext()) {
			Element child = (Element)itChildren.next();
			Attribute attr = child.getAttribute(attributeName);
			if (attr != null) {
				if (attr.getValue().compareToIgnoreCase(attributeValue) == 0) {
					return child;
				}
			}
		}
		return null;
	}
	
	/**
	 * Get packages for installation or uprading.
	 * @param type	The type of installation has type of statements to execute. Valid values include
	 * 				db-create and db-upgrade
	 * @param version For db-create, type value is the version being deployed. For db-upgrade it is the version
	 * 				to bring up to date from.
	 * @param dbTarget	The type of database the packages are for.
	 * @return	Returns all the package items that have satisfied the type, version, and database type criteria.
	 * 			If nothing is found, null is returned.
	 * @throws Exception
	 */
	public SQLItem[] getPackageItems(String type, String version,  String dbTarget)
		throws Exception
	{
		// versionTo changes only when a package matches. A failed lookup keeps the value from an
		// earlier call.
		Element packageElement = getElementWithAttribute(getRootElement(), type, "version", version);
		if (packageElement != null) {
			versionTo = packageElement.getAttributeValue("to");
		}
		// A null packageElement passes through and yields null here, which ends in the null return
		// below.
		Element contentElement = getElementWithAttribute(packageElement, 
														  "db-target", 
														  "type", 
   													      dbTarget);
		if (contentElement == null) {
			return null; // no matching target
		}
		// Install packages in the order they are declared for proper processing.
		List tmpNodes = contentElement.getChildren("sql-item");
		Iterator itNodes = tmpNodes.iterator();
		Element node = null;
		ArrayList<SQLItem> packages = new ArrayList<SQLItem>();
		while (itNodes.hasNext()) {
			node = (Element)itNodes.next();
			// Attributes that are absent are passed as null.
			packages.add(new SQLItem(node.getAttributeValue("path"), 
									 node.getAttributeValue("file"), 
									 node.getAttributeValue("user"),
									 node.getAttributeValue("type"),
									 node.getAttributeValue("if"),
									 node.getAttributeValue("unless"),
									 node.getAttributeValue("track")));
		}
		// An empty list is reported as null, the same as a missing target, so callers cannot tell
		// the two apart.
		return packages.size() > 0 
						? packages.toArray(new SQLItem[0]) 
						: null;
	}
	
	/**
	 * This is null until getPackageItems finds a package, and it stays null when that package has
	 * no "to" attribute.
	 */
	public String getVersionTo()
	{
		return versionTo;
	}
}

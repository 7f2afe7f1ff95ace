/*
 * Loads the Spring scheduler bean file without DTD validation and edits the quartzProperties of
 * the quartzPersistentScheduler bean. setJobstoreSQL makes sure the selectWithLockSQL and
 * driverDelegateClass props exist, building any missing property and props elements on the way,
 * then sets their text; deleteQuartzProperties removes the whole property. Each lookup runs a
 * fresh XPath query from the root, which must carry default-lazy-init="true" to match. Edits reach
 * disk only through write.
 */
package com.mitebex.installer.support.xml;

import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * 
 * <type> SchedulerUtilityContextXML</type> is a class for accessing the Quartz properties
 * of the Spring xml file that configures the persistent scheduler.
 * 
 *
 */
public class SchedulerUtilityContextXML extends JDOMDocument
{
	private String filename = null;
	public SchedulerUtilityContextXML(String filename) throws Exception
	{
		super(filename, false);
		this.filename = filename;
	}
	public String getFilename()
	{
		return filename;
	}
	
	public void write (String outfile) throws Exception
	{
		outputXML(outfile);
	}
	
	public void write () throws Exception
	{
		outputXML(filename);
	}

	/**
	 * Unlike the other lookups, this one does not check for an empty result, so a file without the
	 * bean throws IndexOutOfBoundsException here.
	 */
	protected Element getPersistentSchedulerManagerElement () throws Exception
	{
		String xpath = "/beans[@default-lazy-init=\"true\"]/bean[@id=\"quartzPersistentScheduler\"]";
		List nodes = XPath.selectNodes(getRootElement(), xpath);
		return (Element)nodes.get(0);
	}
	
	/**
	 * Returns null when the property is absent so that setJobstoreSQL can create it.
	 */
	protected Element getQuartzPropertyElement () throws Exception
	{
		String xpath = "/beans[@default-lazy-init=\"true\"]/bean[@id=\"quartzPersistentScheduler\"]/property[@name=\"quartzProperties\"]";
		List nodes = XPath.selectNodes(getRootElement(), xpath);
		if (nodes.size() == 0) {
			return null;
		}
		else {
			return (Element)nodes.get(0);
		}
	}
	
	/**
	 * The // step accepts a props element at any depth under the property, not only as its direct
	 * child.
	 */
	protected Element getQuartzPropertiesElement () throws Exception
	{
		String xpath = "/beans[@default-lazy-init=\"true\"]/bean[@id=\"quartzPersistentScheduler\"]/property[@name=\"quartzProperties\"]//props";
		List nodes = XPath.selectNodes(getRootElement(), xpath);
		if (nodes.size() == 0) {
			return null;
		}
		else {
			return (Element)nodes.get(0);
		}
	}
	
	protected Element getJobstoreSQLElement () throws Exception
	{
		String xpath = "/beans[@default-lazy-init=\"true\"]/bean[@id=\"quartzPersistentScheduler\"]/property[@name=\"quartzProperties\"]//props/prop[@key=\"org.quartz.jobStore.selectWithLockSQL\"]";
		List nodes = XPath.selectNodes(getRootElement(), xpath);
		if (nodes.size() == 0) {
			return null;
		}
		else {
			return (Element)nodes.get(0);
		}
	}
	
	protected Element getDriverDelegateElement () throws Exception
	{
		String xpath = "/beans[@default-lazy-init=\"true\"]/bean[@id=\"quartzPersistentScheduler\"]/property[@name=\"quartzProperties\"]//props/prop[@key=\"org.quartz.jobStore.driverDelegateClass\"]";
		List nodes = XPath.selectNodes(getRootElement(), xpath);
		if (nodes.size() == 0) {
			return null;
		}
		else {
			return (Element)nodes.get(0);
		}
	}
	
	/**
	 * Both props are looked up before anything is added. When selectWithLockSQL is missing, the
	 * chain is built from the highest level that exists: if only the bean exists, property, props
	 * and prop are all created and appended in that order. The delegate prop reuses the same props
	 * element, which is non-null at that point, because it was either created above or found as a
	 * parent of an existing selectWithLockSQL prop.
	 */
	public void setJobstoreSQL (String selectWithLockSQL, String selectDelegateClass) 
		throws Exception
	{
		Element selectSQL = getJobstoreSQLElement();
		Element selectDelegate = getDriverDelegateElement();
		Element properties = getQuartzPropertiesElement();
		if (selectSQL == null) {
			if (properties == null) {
				Element propertyCnfg = getQuartzPropertyElement();
				if (propertyCnfg == null) {
					Element persistentSchedulerManager = getPersistentSchedulerManagerElement();
					propertyCnfg = new Element("property");
					propertyCnfg.setAttribute("name", "quartzProperties");
					persistentSchedulerManager.addContent(propertyCnfg);
				}
				properties = new Element("props");
				propertyCnfg.addContent(properties);
			}
			selectSQL = new Element("prop");
			selectSQL.setAttribute("key", "org.quartz.jobStore.selectWithLockSQL");
			properties.addContent(selectSQL);
		}
		if (selectDelegate == null) {
			selectDelegate = new Element("prop");
			selectDelegate.setAttribute("key", "org.quartz.jobStore.driverDelegateClass");
			properties.addContent(selectDelegate);
		}
		// Text is set only after both elements exist, and it replaces any earlier value.
		selectSQL.setText(selectWithLockSQL);
		selectDelegate.setText(selectDelegateClass);
	}
	
	public void deleteQuartzProperties () throws Exception
	{
		Element propertyCnfg = getQuartzPropertyElement();
		if (propertyCnfg == null) {
			return;
		}
		// Detaching the property drops both props and any other Quartz settings under it; a
		// missing property makes this method a no-op.
		propertyCnfg.detach();
	}
	
}

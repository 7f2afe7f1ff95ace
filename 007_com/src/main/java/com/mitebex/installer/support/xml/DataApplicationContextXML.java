/*
 * Loads the Spring/Hibernate bean file without DTD validation and finds the hibernate.dialect prop
 * under the sessionFactory bean's hibernateProperties by XPath, then reads or replaces its text.
 * Changes stay in memory until write saves the whole document, either to the loaded file or to
 * another path.
 */
package com.mitebex.installer.support.xml;

import java.util.List;

import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * 
 * <type> DataApplicationContextXML</type> is a class for accessing configuration properties
 * of the Spring/Hibernate xml file that configures the database access for the Web Application.
 * 
 *
 */
public class DataApplicationContextXML extends JDOMDocument
{
	private String filename = null;
	public DataApplicationContextXML (String filename) throws Exception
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
	 * Returns the first matching prop. If the path matches nothing, nodes.get(0) throws
	 * IndexOutOfBoundsException, so getDialect and setDialect both fail instead of seeing null.
	 */
	protected Element getDialectElement () throws Exception
	{
		String xpath = "/beans/bean[@id=\"sessionFactory\"]/property[@name=\"hibernateProperties\"]/props/prop[@key=\"hibernate.dialect\"]";
		List nodes = XPath.selectNodes(getRootElement(), xpath);
		return (Element)nodes.get(0);		
	}
	
	public String getDialect () throws Exception
	{
		Element ele = getDialectElement();
		return ele.getText();
	}
	
	public void setDialect (String dialect) throws Exception
	{
		Element ele = getDialectElement();
		ele.setText(dialect);
	}
}

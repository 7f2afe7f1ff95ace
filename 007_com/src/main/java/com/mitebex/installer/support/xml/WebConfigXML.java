package com.mitebex.installer.support.xml;

import java.util.List;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.xpath.XPath;

/**
 * <code>WebConfigXML</code> gives access to the port setting of the Jetty server configuration file.
 */
public class WebConfigXML extends JDOMDocument
{
	private String filename = null;
	public WebConfigXML (String filename) throws Exception
	{
		super(filename, false);
		this.filename = filename;
		// The compact format replaces the inherited pretty format, so write trims whitespace
		// instead of indenting.
		setFormatter(Format.getCompactFormat());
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

	protected Element getPortElement () throws Exception
	{
		String xpath = "/Configure[@class=\"org.mortbay.jetty.Server\"]/Call[@name=\"addConnector\"]/" +
						"Arg/New[@class=\"org.mortbay.jetty.nio.SelectChannelConnector\"]/Set[@name=\"port\"]/" +
						"SystemProperty[@name=\"jetty.port\"]";
		List nodes = XPath.selectNodes(getRootElement(), xpath);
		// When the element is absent, get(0) throws. getPort and setPort catch this.
		return (Element)nodes.get(0);
	}
	
	public String getPort()
	{
		String port = null;
		// Any failure, including a missing element, yields "8888", so getPort never throws.
		try {
			port = getPortElement().getAttributeValue("default");
		}
		catch (Exception e) {
			// default value if we can't locate it for some reason
			port = "8888";
		}
		return port;
	}
	
	public void setPort (String port)
	{
		// Failures are swallowed. When the element is missing, setPort returns normally and the
		// document is unchanged.
		try {
			Element portElement = getPortElement();
			portElement.setAttribute("default", port);
		}
		catch (Exception e) {
			// exceptions are logged by the ExceptionLogging aspect
		}
	}
}

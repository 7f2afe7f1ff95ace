/*
 * Wraps a SubmitAPXML bean as an Axis2 data source so its XML is produced only when needed,
 * handing the writer back to the bean's own serialize method with the factory captured at
 * construction.
 */
package com.mitebex.apex.services.soap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMFactory;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBDataSource;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;

final class SubmitAPXMLWebServiceStub$SubmitAPXML$1 extends ADBDataSource
{

    final SubmitAPXMLWebServiceStub$SubmitAPXML apxml;
    private final OMFactory factory;

    SubmitAPXMLWebServiceStub$SubmitAPXML$1(SubmitAPXMLWebServiceStub$SubmitAPXML apxml, ADBBean bean, QName name, OMFactory factory)
    {
        super(bean, name);
        this.apxml = apxml;
        this.factory = factory;
    }

    public void serialize(MTOMAwareXMLStreamWriter writer)
        throws XMLStreamException
    {
        // The element is always written under MY_QNAME, whatever QName was given to the
        // superclass.
        apxml.serialize(SubmitAPXMLWebServiceStub$SubmitAPXML.MY_QNAME, factory, writer);
    }
}

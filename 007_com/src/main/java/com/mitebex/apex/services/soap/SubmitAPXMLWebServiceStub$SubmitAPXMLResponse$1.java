/*
 * Lets Axiom get the XML of a SubmitAPXMLResponse bean on demand: serialize hands the writer to
 * that bean's own serialize, under its MY_QNAME and with the factory stored at construction.
 */
package com.mitebex.apex.services.soap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMFactory;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBDataSource;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;

final class SubmitAPXMLWebServiceStub$SubmitAPXMLResponse$1 extends ADBDataSource {
    final SubmitAPXMLWebServiceStub$SubmitAPXMLResponse response;
    private final OMFactory factory;

    SubmitAPXMLWebServiceStub$SubmitAPXMLResponse$1(SubmitAPXMLWebServiceStub$SubmitAPXMLResponse response, ADBBean bean, QName name, OMFactory factory) {
        super(bean, name);
        this.response = response;
        this.factory = factory;
    }

    public void serialize(MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
        // The name given to the super constructor is not used here; the output is always named
        // MY_QNAME.
        this.response.serialize(SubmitAPXMLWebServiceStub$SubmitAPXMLResponse.MY_QNAME, this.factory, xmlWriter);
    }
}

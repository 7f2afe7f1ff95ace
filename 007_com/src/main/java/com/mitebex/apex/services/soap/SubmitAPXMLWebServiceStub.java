/*
 * Sends one request–response SOAP call over Axis2 and maps the request and response XML to and
 * from two nested beans. The constructors build an AxisService holding a single out-in operation
 * and point a ServiceClient at the target endpoint. SubmitAPXML then wraps the request bean into a
 * SOAP envelope, executes the call and parses the first body element of the reply through
 * SubmitAPXMLResponse.Factory. Each bean writes itself lazily through an ElementDataSource and is
 * read back by its nested Factory, and every nested type fills a static string table in its static
 * initializer before any other member uses it. The public static int z is shared by all these
 * types: most methods read it on entry and take alternate branches while it is nonzero, and
 * parsing a request can set it.
 */
package com.mitebex.apex.services.soap;

import com.mitebex.apex.model.engines.settings.EngineSetting;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.databinding.ADBException;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.OutInAxisOperation;
import javax.xml.stream.XMLStreamReader;
import com.mitebex.foundation.log.ExceptionLogging;
import java.util.ArrayList;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.impl.llom.OMSourcedElementImpl;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.utils.BeanUtil;
import org.apache.axis2.databinding.utils.ConverterUtil;
import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.apache.axis2.databinding.ADBDataSource;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import java.util.Vector;

/**
 * Extends the Axis2 Stub, whose inherited _service and _serviceClient fields are both assigned by
 * the main constructor before any call is made.
 */
public class SubmitAPXMLWebServiceStub extends Stub {
   /**
    * Has a single slot, filled by populateAxisService. Index 0 is the only operation SubmitAPXML
    * ever calls.
    */
   protected AxisOperation[] _operations;
   /**
    * The three fault maps are keyed by the QName of a fault's detail element. Nothing in this
    * class adds entries, because populateFaults is empty, so the lookup in SubmitAPXML's catch
    * block finds no match and the AxisFault is rethrown as is.
    */
   private HashMap faultExceptionNameMap = new HashMap<>();
   private HashMap faultExceptionClassNameMap = new HashMap<>();
   private HashMap faultMessageMap = new HashMap<>();
   /**
    * Nothing here assigns this array, so it stays null and optimizeContent always answers false.
    */
   private QName[] opNameArray = null;
   /**
    * Shared mode switch for the stub and all nested types. Methods copy it into a local on entry,
    * so a change made during a call only takes effect on later calls. SubmitAPXML.Factory.parse
    * may store a new value.
    */
   public static int z;
   /**
    * Filled only at the end of the static block below, after all eight entries have been produced.
    */
   private static final String[] strings;

   static {
      // Decodes the string table.
      String[] table = new String[8];
      // Each pass of the labelled loop below decodes one entry. target and index say where the
      // result goes, encoded holds the input for the pass, and next is the round number the
      // following pass will see.
      String[] target = table;
      int index = 0;
      String encoded = "";
      int next = -1;
      decode: while (true) {
         // current is -1 on the first pass, which sends it to the default case of the storing
         // switch; later passes see 0 through 6.
         int current = next;
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int position = 0;
         int end = length;
         char[] buffer = chars;
         int done;
         // done switches between two steps. 0 means XOR the character at position; 1 means check
         // whether position has reached end. An input of one character starts at the XOR step, and
         // longer inputs start at the check.
         if (length <= 1) {
            done = 0;
         } else {
            done = 1;
         }
         while (true) {
            if (done == 0) {
               char[] work = buffer;
               int at = position;
               while (true) {
                  char c = work[at];
                  int key;
                  // The key cycles through five values by position, so characters 0 and 5 share
                  // 116 and character 7 uses 110 (7 % 5 = 2).
                  switch (position % 5) {
                     case 0:
                        key = 116;
                        break;
                     case 1:
                        key = 103;
                        break;
                     case 2:
                        key = 110;
                        break;
                     case 3:
                        key = 120;
                        break;
                     default:
                        key = 52;
                        break;
                  }
                  work[at] = (char) (c ^ key);
                  position++;
                  // Because end is nonzero for any non-empty input, exactly one character is
                  // changed per visit. Control then returns to the completion check through done =
                  // 1.
                  if (end != 0) {
                     break;
                  }
                  work = buffer;
                  at = end;
               }
               done = 1;
               continue;
            }
            // Once every character has been XORed, the buffer is turned into an interned string
            // and stored according to the round number.
            if (end <= position) {
               String decoded = new String(buffer).intern();
               int at = end;
               // The rounds form a chain. The default case (first round) stores index 0 and moves
               // to index 1 with next = 0, and case k stores index k + 1. Case 6 stores index 7,
               // publishes the whole table to strings and leaves the loop, so strings is never
               // seen half filled.
               switch (current) {
                  case 0:
                     target[index] = decoded;
                     target = table;
                     index = 2;
                     encoded = "";
                     next = 1;
                     continue decode;
                  case 1:
                     target[index] = decoded;
                     target = table;
                     index = 3;
                     encoded = "";
                     next = 2;
                     continue decode;
                  case 2:
                     target[index] = decoded;
                     target = table;
                     index = 4;
                     encoded = "";
                     next = 3;
                     continue decode;
                  case 3:
                     target[index] = decoded;
                     target = table;
                     index = 5;
                     encoded = "";
                     next = 4;
                     continue decode;
                  case 4:
                     target[index] = decoded;
                     target = table;
                     index = 6;
                     encoded = "";
                     next = 5;
                     continue decode;
                  case 5:
                     target[index] = decoded;
                     target = table;
                     index = 7;
                     encoded = "";
                     next = 6;
                     continue decode;
                  case 6:
                     target[index] = decoded;
                     strings = table;
                     break decode;
                  default:
                     target[index] = decoded;
                     target = table;
                     index = 1;
                     encoded = "";
                     next = 0;
                     continue decode;
               }
            }
            done = 0;
         }
      }
   }

   /**
    * Uses the ordinary request–response channel by passing false for useSeparateListener.
    */
   public SubmitAPXMLWebServiceStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
      this(configurationContext, targetEndpoint, false);
   }

   /**
    * The order matters. populateAxisService must run first because the ServiceClient is built
    * around this._service; only then are the endpoint and the listener option set on the client's
    * options.
    */
   public SubmitAPXMLWebServiceStub(ConfigurationContext configurationContext, String targetEndpoint, boolean useSeparateListener) throws AxisFault {
      this.populateAxisService();
      this.populateFaults();
      this._serviceClient = new ServiceClient(configurationContext, this._service);
      this._serviceClient.getServiceContext().getConfigurationContext();
      this._serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
      this._serviceClient.getOptions().setUseSeparateListener(useSeparateListener);
   }

   /**
    * Falls back to the default endpoint held in strings[0].
    */
   public SubmitAPXMLWebServiceStub(ConfigurationContext configurationContext) throws AxisFault {
      this(configurationContext, strings[0]);
   }

   /**
    * Chains through the String constructor, so both the configuration context and the endpoint
    * take their defaults.
    */
   public SubmitAPXMLWebServiceStub() throws AxisFault {
      this(strings[0]);
   }

   /**
    * Passes a null ConfigurationContext straight on to ServiceClient; what happens with null is
    * left to Axis2.
    */
   public SubmitAPXMLWebServiceStub(String targetEndpoint) throws AxisFault {
      this(null, targetEndpoint);
   }

   private void populateAxisService() throws AxisFault {
      // The service name ends with this stub's hashCode, so instances whose hash codes differ
      // register differently named services.
      this._service = new AxisService(strings[3] + this.hashCode());
      this._operations = new AxisOperation[1];
      AxisOperation operation = new OutInAxisOperation();
      // The operation QName (namespace strings[2], local part strings[1]) is rebuilt in
      // SubmitAPXML for the optimizeContent lookup. Both places must stay in step.
      operation.setName(new QName(strings[2], strings[1]));
      this._service.addOperation(operation);
      this._operations[0] = operation;
   }

   /**
    * Left empty, so the three fault maps never get entries.
    */
   private void populateFaults() {
   }

   /**
    * Performs one blocking call. It builds the envelope from the request bean, sends it, parses
    * the reply into a SubmitAPXMLResponse and releases the transport. A SOAP fault surfaces as an
    * AxisFault, or as a RemoteException if its detail is registered in the fault maps.
    */
   public SubmitAPXMLResponse SubmitAPXML(SubmitAPXML apxml) throws RemoteException {
      // Snapshot of z taken before the call. It is only checked after a successful response, at
      // the end of the method.
      boolean flag = SubmitAPXMLWebServiceStub.z != 0;
      SubmitAPXMLResponse response;
      try {
         // A fresh OperationClient per call, created from the name of the single registered
         // operation.
         OperationClient client = this._serviceClient.createClient(this._operations[0].getName());
         client.getOptions().setAction(strings[7]);
         // Makes a SOAP fault in the reply throw AxisFault from execute, which is what routes
         // faults into the catch block below.
         client.getOptions().setExceptionToBeThrownOnSOAPFault(true);
         // addPropertyToOperationClient comes from the Stub base class; it sets the property named
         // strings[6] on this client only.
         addPropertyToOperationClient(client, strings[6], "");
         MessageContext messageContext = new MessageContext();
         Object unused = null;
         // The SOAPFactory follows the SOAP version set in the client options, so the envelope
         // matches the protocol version in use. The optimize flag is false here because
         // opNameArray is null.
         SOAPEnvelope envelope = this.toEnvelope(getFactory(client.getOptions().getSoapVersionURI()), apxml,
               this.optimizeContent(new QName(strings[2], strings[1])));
         // Headers configured on the ServiceClient are copied into the envelope before it is
         // attached to the outgoing message context.
         this._serviceClient.addHeadersToEnvelope(envelope);
         messageContext.setEnvelope(envelope);
         client.addMessageContext(messageContext);
         // execute(true) blocks until the response has arrived.
         client.execute(true);
         // The reply is fetched by the message label held in strings[5].
         SOAPEnvelope returnEnvelope = client.getMessageContext(strings[5]).getEnvelope();
         // Only the first child of the SOAP body is parsed. The namespace map is built and handed
         // over, but fromOM does not read it.
         Object object = this.fromOM(returnEnvelope.getBody().getFirstElement(),
               SubmitAPXMLResponse.class, this.getEnvelopeNamespaces(returnEnvelope));
         // Cleanup runs only after the body has been parsed, because fromOM reads the element
         // through a non-caching stream reader. Releasing the transport first would leave nothing
         // to read.
         messageContext.getTransportOut().getSender().cleanup(messageContext);
         response = (SubmitAPXMLResponse) object;
      } catch (AxisFault fault) {
         OMElement detail = fault.getDetail();
         if (detail != null) {
            // With the maps empty this test is false, and control reaches the plain rethrow. If a
            // detail QName were registered, the branch would build the exception and message
            // classes by name, parse the detail into the message, pass it to the exception through
            // the setter named strings[4], and wrap the result in a RemoteException.
            if (this.faultExceptionNameMap.containsKey(detail.getQName())) {
               try {
                  Class exceptionClass = Class.forName((String) this.faultExceptionClassNameMap.get(detail.getQName()));
                  Exception exception = (Exception) exceptionClass.newInstance();
                  Class messageClass = Class.forName((String) this.faultMessageMap.get(detail.getQName()));
                  Object message = this.fromOM(detail, messageClass, null);
                  exceptionClass.getMethod(strings[4], messageClass).invoke(exception, message);
                  throw new RemoteException(exception.getMessage(), exception);
               } catch (ClassCastException e) {
                  throw fault;
               } catch (ClassNotFoundException e) {
                  throw fault;
               } catch (NoSuchMethodException e) {
                  throw fault;
               } catch (InvocationTargetException e) {
                  throw fault;
               } catch (IllegalAccessException e) {
                  throw fault;
               } catch (InstantiationException e) {
                  throw fault;
               }
            }
            throw fault;
         }
         throw fault;
      }
      // Only on success, and only if z was nonzero when the call began, this method negates
      // EngineSetting.z.
      if (flag) {
         EngineSetting.z = !EngineSetting.z;
      }
      return response;
   }

   /**
    * Builds a prefix-to-URI map of the namespaces declared on the envelope element. A repeated
    * prefix keeps the URI seen last. While z is nonzero the loop stops after the first namespace.
    */
   private Map getEnvelopeNamespaces(SOAPEnvelope envelope) {
      boolean flag = SubmitAPXMLWebServiceStub.z != 0;
      Map namespaces = new HashMap<>();
      Iterator declaredNamespaces = envelope.getAllDeclaredNamespaces();
      while (declaredNamespaces.hasNext()) {
         OMNamespace namespace = (OMNamespace) declaredNamespaces.next();
         namespaces.put(namespace.getPrefix(), namespace.getNamespaceURI());
         if (flag) {
            break;
         }
      }
      return namespaces;
   }

   /**
    * Linear search of opNameArray for the operation name. A null array gives false, and while z is
    * nonzero only the first entry is compared.
    */
   private boolean optimizeContent(QName operationName) {
      boolean flag = SubmitAPXMLWebServiceStub.z != 0;
      if (this.opNameArray == null) {
         return false;
      }
      int i = 0;
      while (i < this.opNameArray.length) {
         if (operationName.equals(this.opNameArray[i])) {
            return true;
         }
         i++;
         if (flag) {
            break;
         }
      }
      return false;
   }

   /**
    * Both toOM overloads ignore optimizeContent and build a standalone element with the default OM
    * factory. An ADBException from the bean is converted into an AxisFault.
    */
   private OMElement toOM(SubmitAPXML apxml, boolean optimizeContent) throws AxisFault {
      try {
         return apxml.getOMElement(SubmitAPXML.MY_QNAME, OMAbstractFactory.getOMFactory());
      } catch (ADBException e) {
         throw AxisFault.makeFault(e);
      }
   }

   private OMElement toOM(SubmitAPXMLResponse response, boolean optimizeContent) throws AxisFault {
      try {
         return response.getOMElement(SubmitAPXMLResponse.MY_QNAME,
               OMAbstractFactory.getOMFactory());
      } catch (ADBException e) {
         throw AxisFault.makeFault(e);
      }
   }

   /**
    * Builds a default envelope from the given factory and adds the request bean as the single body
    * child. The bean's element is created with the same factory, so the element and the envelope
    * share one object model.
    */
   private SOAPEnvelope toEnvelope(SOAPFactory factory, SubmitAPXML apxml, boolean optimizeContent) throws AxisFault {
      try {
         SOAPEnvelope envelope = factory.getDefaultEnvelope();
         envelope.getBody().addChild(apxml.getOMElement(SubmitAPXML.MY_QNAME, factory));
         return envelope;
      } catch (ADBException e) {
         throw AxisFault.makeFault(e);
      }
   }

   /**
    * Returns an empty default envelope from the given factory, with nothing added to its body.
    */
   private SOAPEnvelope toEnvelope(SOAPFactory factory) {
      return factory.getDefaultEnvelope();
   }

   /**
    * Dispatches on the requested class to the matching nested Factory.parse. Any other class
    * yields null, and extraNamespaces is never read. Any exception from parsing, checked or not,
    * is rethrown as an AxisFault.
    */
   private Object fromOM(OMElement element, Class type, Map extraNamespaces) throws AxisFault {
      try {
         if (SubmitAPXML.class.equals(type)) {
            return SubmitAPXML.Factory.parse(element.getXMLStreamReaderWithoutCaching());
         }
         if (!SubmitAPXMLResponse.class.equals(type)) {
            return null;
         }
         return SubmitAPXMLResponse.Factory.parse(element.getXMLStreamReaderWithoutCaching());
      } catch (Exception e) {
         throw AxisFault.makeFault(e);
      }
   }

/**
 * Handles elements whose type attribute names a type the Factories do not know. It resolves none
 * and always throws.
 */
public static class ExtensionMapper {

    private static final String prefix;

    // the message prefix is stored XOR-obfuscated
    static {
        // Each character is XORed with one of five values picked by its position modulo 5, and the
        // interned result becomes the message prefix.
        char[] buf = "".toCharArray();
        for (int i = 0; i < buf.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 32;
                    break;
            }
            buf[i] = (char) (buf[i] ^ key);
        }
        prefix = new String(buf).intern();
    }

    public ExtensionMapper()
    {
    }

    public static Object getTypeObject(String namespaceURI, String typeName, XMLStreamReader reader)
        throws Exception
    {
        // The message is the prefix, then the namespace, a single space and the type name. For
        // example, namespace urn:a and type T give prefix + "urn:a T". The reader argument is not
        // consulted.
        throw new ADBException((new StringBuilder(prefix)).append(namespaceURI).append(" ").append(typeName).toString());
    }
}

/**
 * Request bean holding two optional strings. It is written as one wrapper element containing an
 * apxml child followed by an apia_password child, and that order is the one Factory.parse
 * requires.
 */
public static class SubmitAPXML implements ADBBean {
    /**
     * AspectJ static join-point part built in the static block; it is passed to ExceptionLogging
     * whenever a caught exception is logged.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    /**
     * Set last in the static block, from strings[2] (namespace), strings[9] (local part) and
     * strings[7] (prefix).
     */
    public static final QName MY_QNAME;
    protected String localApia_password;
    protected String localApxml;
    // masked string constants, unmasked once in the static initializer
    private static final String[] strings;

    /**
     * The bean's own namespace (strings[2]) always gets the fixed prefix strings[7]; any other
     * namespace gets a fresh prefix from BeanUtil.
     */
    private static String generatePrefix(String namespace) {
        return namespace.equals(strings[2]) ? strings[7] : BeanUtil.getUniquePrefix();
    }

    public String getApxml() {
        return this.localApxml;
    }

    public void setApxml(String param) {
        this.localApxml = param;
    }

    public String getApia_password() {
        return this.localApia_password;
    }

    public void setApia_password(String param) {
        this.localApia_password = param;
    }

    /**
     * Asks the reader for the property named strings[6]. A reader that rejects the property name
     * throws IllegalArgumentException, which is logged, and the method then answers false.
     */
    public static boolean isReaderMTOMAware(XMLStreamReader reader) {
        boolean isReaderMTOMAware = false;
        try {
            isReaderMTOMAware = Boolean.TRUE.equals(reader.getProperty(strings[6]));
        } catch (IllegalArgumentException e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
        }
        return isReaderMTOMAware;
    }

    /**
     * The returned element holds no children yet: the ElementDataSource writes the bean when the
     * tree is read or serialized. parentQName is ignored, so the element is always named MY_QNAME.
     */
    public OMElement getOMElement(QName parentQName, OMFactory factory) throws ADBException {
        return new OMSourcedElementImpl(MY_QNAME, factory,
                new SubmitAPXML.ElementDataSource(this, this, MY_QNAME, factory));
    }

    public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter, boolean serializeType) throws XMLStreamException, ADBException {
        // The element is always written without an xsi:type attribute.
        serialize(parentQName, factory, xmlWriter);
    }

    /**
     * Writes the wrapper element for parentQName, then each child element in turn, and finally
     * closes the wrapper. On the z == 0 path it opens three elements and closes three.
     */
    public void serialize(QName parentQName, OMFactory omFactory, MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException, ADBException {
        // Read once here, so one serialization follows a single mode even if z changes during the
        // call.
        int flag = SubmitAPXMLWebServiceStub.z;
        String prefix = parentQName.getPrefix();
        String namespace = parentQName.getNamespaceURI();
        if (namespace != null) {
            // Checks whether parentQName's namespace already has a prefix. If so, the start
            // element reuses that binding; if not, a prefix is taken from parentQName or
            // generatePrefix and declared on the element.
            boolean bound = xmlWriter.getPrefix(namespace) != null;
            if (bound) {
                xmlWriter.writeStartElement(namespace, parentQName.getLocalPart());
            }
            if (!bound || flag != 0) {
                if (prefix == null) {
                    prefix = generatePrefix(namespace);
                }
                xmlWriter.writeStartElement(prefix, parentQName.getLocalPart(), namespace);
                xmlWriter.writeNamespace(prefix, namespace);
                xmlWriter.setPrefix(prefix, namespace);
                if (flag != 0) {
                    xmlWriter.writeStartElement(parentQName.getLocalPart());
                }
            }
        } else {
            // A null namespace yields an unqualified wrapper element.
            xmlWriter.writeStartElement(parentQName.getLocalPart());
        }
        namespace = strings[2];
        if (!namespace.equals("")) {
            // If the namespace is already in scope, for example through the wrapper, it is reused.
            // Otherwise a prefix is generated and declared on this child.
            prefix = xmlWriter.getPrefix(namespace);
            if (prefix == null) {
                prefix = generatePrefix(namespace);
                xmlWriter.writeStartElement(prefix, strings[0], namespace);
                xmlWriter.writeNamespace(prefix, namespace);
                xmlWriter.setPrefix(prefix, namespace);
                if (flag != 0) {
                    xmlWriter.writeStartElement(namespace, strings[0]);
                }
            } else {
                xmlWriter.writeStartElement(namespace, strings[0]);
            }
            if (flag != 0) {
                xmlWriter.writeStartElement(strings[0]);
            }
        } else {
            xmlWriter.writeStartElement(strings[0]);
        }
        // A null apxml writes no text. Instead the element gets one attribute with an empty value
        // (prefix strings[1], namespace strings[3], name strings[5]), declared through
        // writeAttribute.
        if (this.localApxml == null) {
            writeAttribute(strings[1], strings[3], strings[5], "", xmlWriter);
            if (flag != 0) {
                xmlWriter.writeCharacters(this.localApxml);
            }
        } else {
            xmlWriter.writeCharacters(this.localApxml);
        }
        // Closes the apxml child before the password child opens, so the two stay siblings.
        xmlWriter.writeEndElement();
        namespace = strings[2];
        // Same steps as for apxml, for the child named strings[4].
        if (!namespace.equals("")) {
            prefix = xmlWriter.getPrefix(namespace);
            if (prefix == null) {
                prefix = generatePrefix(namespace);
                xmlWriter.writeStartElement(prefix, strings[4], namespace);
                xmlWriter.writeNamespace(prefix, namespace);
                xmlWriter.setPrefix(prefix, namespace);
                if (flag != 0) {
                    xmlWriter.writeStartElement(namespace, strings[4]);
                }
            } else {
                xmlWriter.writeStartElement(namespace, strings[4]);
            }
            if (flag != 0) {
                xmlWriter.writeStartElement(strings[4]);
            }
        } else {
            xmlWriter.writeStartElement(strings[4]);
        }
        // A null password is marked with the same attribute as a null apxml.
        if (this.localApia_password == null) {
            writeAttribute(strings[1], strings[3], strings[5], "", xmlWriter);
            if (flag != 0) {
                xmlWriter.writeCharacters(this.localApia_password);
            }
        } else {
            xmlWriter.writeCharacters(this.localApia_password);
        }
        xmlWriter.writeEndElement();
        // This final end element closes the wrapper opened at the top of the method.
        xmlWriter.writeEndElement();
    }

    /**
     * The prefix argument is used only to declare the namespace when the writer has no binding for
     * it yet. The attribute itself is then written by namespace, so an existing binding wins over
     * the given prefix.
     */
    private void writeAttribute(String prefix, String namespace, String attName, String attValue, XMLStreamWriter xmlWriter) throws XMLStreamException {
        if (xmlWriter.getPrefix(namespace) == null) {
            xmlWriter.writeNamespace(prefix, namespace);
            xmlWriter.setPrefix(prefix, namespace);
        }
        xmlWriter.writeAttribute(namespace, attName, attValue);
    }

    /**
     * An empty prefix takes the two-argument writeAttribute path and returns while z is 0.
     * Otherwise control falls through to registerPrefix and the three-argument form.
     */
    private void writeAttribute(String prefix, String namespace, String attName, XMLStreamWriter xmlWriter) throws XMLStreamException {
        if (prefix.equals("")) {
            xmlWriter.writeAttribute(namespace, attName);
            if (SubmitAPXMLWebServiceStub.z == 0) {
                return;
            }
        }
        registerPrefix(xmlWriter, prefix);
        xmlWriter.writeAttribute(prefix, namespace, attName);
    }

    /**
     * Finds or registers a prefix for the QName's own namespace before building the attribute
     * value. A non-blank prefix is joined with the separator literal and the local part; a blank
     * prefix leaves only the local part.
     */
    private void writeQNameAttribute(String namespace, String attName, QName qname, XMLStreamWriter xmlWriter) throws XMLStreamException {
        int flag = SubmitAPXMLWebServiceStub.z;
        String attributeNamespace = qname.getNamespaceURI();
        String attributePrefix = xmlWriter.getPrefix(attributeNamespace);
        if (attributePrefix == null) {
            attributePrefix = registerPrefix(xmlWriter, attributeNamespace);
        }
        String attributeValue;
        if (attributePrefix.trim().length() > 0) {
            attributeValue = new StringBuilder(String.valueOf(attributePrefix)).append("").append(qname.getLocalPart()).toString();
            if (flag != 0) {
                attributeValue = qname.getLocalPart();
            }
        } else {
            attributeValue = qname.getLocalPart();
        }
        // An empty attribute namespace writes an unqualified attribute and stops while z is 0.
        // Otherwise the attribute's namespace is registered and the attribute written qualified.
        if (namespace.equals("")) {
            xmlWriter.writeAttribute(attName, attributeValue);
            if (flag == 0) {
                return;
            }
        }
        registerPrefix(xmlWriter, namespace);
        xmlWriter.writeAttribute(namespace, attName, attributeValue);
    }

    /**
     * Writes a QName as element text, declaring a prefix for its namespace first if needed. A null
     * namespace skips the prefix lookup and writes the converted QName alone.
     */
    private void writeQName(QName qname, XMLStreamWriter xmlWriter) throws XMLStreamException {
        int flag = SubmitAPXMLWebServiceStub.z;
        String namespaceURI = qname.getNamespaceURI();
        if (namespaceURI != null) {
            String prefix = xmlWriter.getPrefix(namespaceURI);
            if (prefix == null) {
                prefix = generatePrefix(namespaceURI);
                xmlWriter.writeNamespace(prefix, namespaceURI);
                xmlWriter.setPrefix(prefix, namespaceURI);
            }
            if (prefix.trim().length() > 0) {
                xmlWriter.writeCharacters(new StringBuilder(String.valueOf(prefix)).append("").append(ConverterUtil.convertToString(qname)).toString());
                if (flag == 0) {
                    return;
                }
            }
            xmlWriter.writeCharacters(ConverterUtil.convertToString(qname));
            if (flag == 0) {
                return;
            }
        }
        xmlWriter.writeCharacters(ConverterUtil.convertToString(qname));
    }

    /**
     * Builds one space-separated text node from all the names, with a single space between items.
     * For example, three names give "a b c". A null array writes nothing, and an empty array
     * writes empty text.
     */
    private void writeQNames(QName[] qnames, XMLStreamWriter xmlWriter) throws XMLStreamException {
        int flag = SubmitAPXMLWebServiceStub.z;
        if (qnames != null) {
            StringBuffer stringToWrite = new StringBuffer();
            String prefix = null;
            String namespaceURI = null;
            for (int i = 0; i < qnames.length; i++) {
                if (i > 0) {
                    stringToWrite.append(" ");
                }
                namespaceURI = qnames[i].getNamespaceURI();
                if (namespaceURI != null) {
                    prefix = xmlWriter.getPrefix(namespaceURI);
                    // An empty prefix is treated like a missing one, so each namespace that has no
                    // non-empty prefix gets one declared before its name is added to the text.
                    if (prefix == null || prefix.length() == 0) {
                        prefix = generatePrefix(namespaceURI);
                        xmlWriter.writeNamespace(prefix, namespaceURI);
                        xmlWriter.setPrefix(prefix, namespaceURI);
                    }
                    if (prefix.trim().length() > 0) {
                        stringToWrite.append(prefix).append("").append(ConverterUtil.convertToString(qnames[i]));
                        if (flag == 0) {
                            continue;
                        }
                    }
                    stringToWrite.append(ConverterUtil.convertToString(qnames[i]));
                    if (flag == 0) {
                        continue;
                    }
                }
                stringToWrite.append(ConverterUtil.convertToString(qnames[i]));
            }
            xmlWriter.writeCharacters(stringToWrite.toString());
        }
    }

    /**
     * Returns the prefix already bound to the namespace, if any. Otherwise it declares a new
     * prefix on the current element and binds it for the rest of the write.
     */
    private String registerPrefix(XMLStreamWriter xmlWriter, String namespace) throws XMLStreamException {
        String prefix = xmlWriter.getPrefix(namespace);
        if (prefix != null) {
            return prefix;
        }
        prefix = generatePrefix(namespace);
        if (SubmitAPXMLWebServiceStub.z != 0) {
            prefix = BeanUtil.getUniquePrefix();
        }
        // keep drawing prefixes until one is not yet bound
        while (xmlWriter.getNamespaceContext().getNamespaceURI(prefix) != null) {
            prefix = BeanUtil.getUniquePrefix();
        }
        xmlWriter.writeNamespace(prefix, namespace);
        xmlWriter.setPrefix(prefix, namespace);
        return prefix;
    }

    /**
     * Builds a pull reader over the bean without writing XML. elementList alternates names and
     * values: [apxml name, apxml text, password name, password text]. A null field stays null in
     * its slot, and the attribute list is empty.
     */
    public XMLStreamReader getPullParser(QName qName) throws ADBException {
        ArrayList<Object> attribList = new ArrayList<>();
        ArrayList<Object> elementList = new ArrayList<>();
        elementList.add(new QName(strings[2], strings[0]));
        elementList.add(this.localApxml == null ? null : ConverterUtil.convertToString(this.localApxml));
        elementList.add(new QName(strings[2], strings[4]));
        elementList.add(this.localApia_password == null ? null : ConverterUtil.convertToString(this.localApia_password));
        return new ADBXMLStreamReaderImpl(qName, elementList.toArray(), attribList.toArray());
    }

    static {
        // The strings must be filled before the AspectJ Factory call below, which reads strings[8]
        // and strings[10]. MY_QNAME comes last because it reads strings as well.
        try {
            String[] decoded = new String[11];
            decoded[0] = toText(toChars(""));
            decoded[1] = toText(toChars(""));
            decoded[2] = toText(toChars(""));
            decoded[3] = toText(toChars(""));
            decoded[4] = toText(toChars(""));
            decoded[5] = toText(toChars(""));
            decoded[6] = toText(toChars(""));
            decoded[7] = toText(toChars(""));
            decoded[8] = toText(toChars(""));
            decoded[9] = toText(toChars(""));
            decoded[10] = toText(toChars(""));
            strings = decoded;
            org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory(strings[8], Class.forName(strings[10]));
            ajc$tjp_0 = factory.makeESJP(toText(toChars("")),
                    factory.makeMethodSig("", toText(toChars("")), strings[10], toText(toChars("")),
                            toText(toChars("")), "", toText(toChars(""))), 387);
            MY_QNAME = new QName(strings[2], strings[9], strings[7]);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * The unchecked cast to T is erased at runtime, so a checked throwable leaves the method
     * without being declared. The RuntimeException return type only lets callers write throw
     * rethrow(th).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // first unmasking step: single-character values get an extra XOR on their only character
    private static char[] toChars(String key) {
        // Inputs of two or more characters come back untouched. Only a single-character input gets
        // the extra XOR before toText runs.
        char[] buf = key.toCharArray();
        int length;
        do {
            length = buf.length;
            if (length >= 2) {
                return buf;
            }
        } while (length == 0);
        buf[0] ^= 0x49;
        return buf;
    }

    // second unmasking step: XOR with a repeating five-value key
    private static String toText(char[] buf) {
        // Each character is XORed with a key chosen by index % 5; for example, index 6 uses 56.
        // The interned result lets equal constants share one instance.
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 73;
                    break;
            }
            buf[index] = (char) (buf[index] ^ key);
            index++;
        } while (index < buf.length);
        return new String(buf).intern();
    }

/**
 * Lets the OM tree pull the bean's XML on demand. serialize always passes MY_QNAME, so the element
 * name cannot differ from the one given to OMSourcedElementImpl.
 */
static final class ElementDataSource extends ADBDataSource
{

    final SubmitAPXML apxml;
    private final OMFactory factory;

    ElementDataSource(SubmitAPXML apxml, ADBBean bean, QName name, OMFactory factory)
    {
        super(bean, name);
        this.apxml = apxml;
        this.factory = factory;
    }

    public void serialize(MTOMAwareXMLStreamWriter writer)
        throws XMLStreamException
    {
        apxml.serialize(SubmitAPXML.MY_QNAME, factory, writer);
    }
}

/**
 * Reads a SubmitAPXML from a stream reader positioned at or before its wrapper element.
 */
public static class Factory
{

    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

    private static final String[] strings;

    // the string constants are stored XOR-obfuscated
    static
    {
        try
        {
            // All eleven entries must exist before the AspectJ Factory line below, which reads
            // strings[9] and strings[10].
            strings = new String[] {
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
            };
            org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory(strings[9], Class.forName(strings[10]));
            ajc$tjp_0 = factory.makeESJP(decodeString(decodeChars("")),
                    factory.makeMethodSig("", decodeString(decodeChars("")),
                            strings[10],
                            decodeString(decodeChars("")),
                            decodeString(decodeChars("")), decodeString(decodeChars("")),
                            decodeString(decodeChars(""))),
                    717);
        }
        catch(Throwable thrown)
        {
            // Rethrows whatever the initialiser threw, unwrapped, just as rethrow does in
            // SubmitAPXML.
            throw sneakyThrow(thrown);
        }
    }

    public Factory()
    {
    }

    /**
     * Parses the wrapper and then both children, in the order apxml then apia_password. A missing
     * or misnamed child, or any further element, raises an ADBException whose message is
     * strings[6] followed by the offending local name.
     */
    public static SubmitAPXML parse(XMLStreamReader reader)
        throws Exception
    {
        int flag = SubmitAPXMLWebServiceStub.z;
        SubmitAPXML submitapxml = new SubmitAPXML();
        try
        {
            if(flag != 0)
                reader.next();
            // Skips text, comments and similar events until the reader sits on a start or end tag.
            while(!reader.isStartElement() && !reader.isEndElement())
                reader.next();
            // If the element carries a type attribute (namespace strings[0], name strings[3])
            // naming any type other than strings[8], parsing is handed to ExtensionMapper, which
            // throws.
            if(reader.getAttributeValue(strings[0], strings[3]) != null)
            {
                String fullTypeName = reader.getAttributeValue(strings[0], strings[3]);
                if(fullTypeName != null)
                {
                    String nsPrefix = null;
                    if(fullTypeName.indexOf("") > -1)
                        nsPrefix = fullTypeName.substring(0, fullTypeName.indexOf(""));
                    nsPrefix = nsPrefix == null ? "" : nsPrefix;
                    String typeName = fullTypeName.substring(fullTypeName.indexOf("") + 1);
                    if(!strings[8].equals(typeName))
                    {
                        String namespaceURI = reader.getNamespaceContext().getNamespaceURI(nsPrefix);
                        return (SubmitAPXML) ExtensionMapper.getTypeObject(namespaceURI, typeName, reader);
                    }
                }
            }
            try
            {
                new Vector<>();
                // Steps past the wrapper's start tag toward its first child.
                reader.next();
                if(flag != 0)
                    reader.next();
                while(!reader.isStartElement() && !reader.isEndElement())
                    reader.next();
                // The first child must be the element (strings[5], strings[2]). Anything else is
                // rejected before any field is set.
                if(!reader.isStartElement() || !(new QName(strings[5], strings[2])).equals(reader.getName()))
                    throw new ADBException((new StringBuilder(strings[6])).append(reader.getLocalName()).toString());
                // When the attribute named strings[7] is absent, the text is read into apxml. When
                // it equals strings[4] or is empty, the text is consumed and discarded, so the
                // field stays null.
                String nil = reader.getAttributeValue(strings[0], strings[7]);
                if(!strings[4].equals(nil) && !"".equals(nil))
                {
                    submitapxml.setApxml(ConverterUtil.convertToString(reader.getElementText()));
                    if(flag != 0)
                        reader.getElementText();
                } else
                {
                    reader.getElementText();
                }
                // getElementText leaves the reader on the child's end tag, so next plus the skip
                // loop move on to the following sibling.
                reader.next();
                while(!reader.isStartElement() && !reader.isEndElement())
                    reader.next();
                if(!reader.isStartElement() || !(new QName(strings[5], strings[1])).equals(reader.getName()))
                    throw new ADBException((new StringBuilder(strings[6])).append(reader.getLocalName()).toString());
                // Same handling for the password child (strings[5], strings[1]).
                String passwordNil = reader.getAttributeValue(strings[0], strings[7]);
                if(!strings[4].equals(passwordNil) && !"".equals(passwordNil))
                {
                    submitapxml.setApia_password(ConverterUtil.convertToString(reader.getElementText()));
                    if(flag != 0)
                        reader.getElementText();
                } else
                {
                    reader.getElementText();
                }
                reader.next();
                if(flag != 0)
                    throw new ADBException((new StringBuilder(strings[6])).append(reader.getLocalName()).toString());
                while(!reader.isStartElement() && !reader.isEndElement())
                    reader.next();
                // After both children only an end tag may follow; a third element is rejected.
                if(reader.isStartElement())
                    throw new ADBException((new StringBuilder(strings[6])).append(reader.getLocalName()).toString());
            }
            catch(XMLStreamException e)
            {
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
                throw e;
            }
            // Only on a successful parse, and only when AbstractEngineTransport.z is true, z is
            // set to the snapshot taken at entry plus one. From then on every method that reads z
            // takes its nonzero branches.
            if(AbstractEngineTransport.z)
            {
                flag++;
                SubmitAPXMLWebServiceStub.z = flag;
            }
            return submitapxml;
        }
        catch(XMLStreamException e)
        {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            throw new Exception(e);
        }
    }

    /**
     * Only single-character inputs change: their one character is XORed with 0x4f before
     * decodeString.
     */
    private static char[] decodeChars(String s)
    {
        char[] chars = s.toCharArray();
        if(chars.length == 1)
            chars[0] ^= 0x4f;
        return chars;
    }

    /**
     * Each character is XORed with a key chosen by its index modulo 5; for example, index 8 uses
     * 26. The result is interned.
     */
    private static String decodeString(char[] chars)
    {
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 122;
                break;

            case 1:
                key = 84;
                break;

            case 2:
                key = 75;
                break;

            case 3:
                key = 26;
                break;

            default:
                key = 79;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return (new String(chars)).intern();
    }

    /**
     * Same unchecked-cast rethrow as in SubmitAPXML, used only by the static initialiser.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T
    {
        throw (T) thrown;
    }

}
}

/**
 * Response bean with one optional string, written as a wrapper element containing a single child.
 */
public static class SubmitAPXMLResponse
implements ADBBean {

    public static final QName MY_QNAME;
    protected String localApxml;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final String[] strings;

    static {
        // The strings array is complete before the AspectJ Factory call, which reads strings[7]
        // and strings[9]. MY_QNAME is built last.
        try {
            String[] decoded = new String[10];
            for (int index = 0; index < decoded.length; index++) {
                decoded[index] = decode(toChars(""));
            }
            strings = decoded;
            org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory(strings[7], Class.forName(strings[9]));
            ajc$tjp_0 = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), strings[9], decode(toChars("")), decode(toChars("")), "", decode(toChars(""))), 880);
            MY_QNAME = new QName(strings[1], strings[8], strings[2]);
        }
        catch (Throwable undeclared) {
            // Initialiser failures propagate unwrapped through rethrow$.
            throw rethrow$(undeclared);
        }
    }

    /**
     * The bean's namespace strings[1] maps to the fixed prefix strings[2]; any other namespace
     * gets a unique prefix from BeanUtil.
     */
    private static String generatePrefix(String string) {
        if (string.equals(strings[1])) {
            return strings[2];
        }
        return BeanUtil.getUniquePrefix();
    }

    public String getApxml() {
        return this.localApxml;
    }

    public void setApxml(String string) {
        this.localApxml = string;
    }

    /**
     * Same rule as the request bean: a reader that rejects the property name is logged and
     * reported as not aware.
     */
    public static boolean isReaderMTOMAware(XMLStreamReader xMLStreamReader) {
        try {
            return Boolean.TRUE.equals(xMLStreamReader.getProperty(strings[6]));
        }
        catch (IllegalArgumentException illegalArgumentException) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(illegalArgumentException, ajc$tjp_0);
            return false;
        }
    }

    /**
     * Returns an element that is written only when the tree needs it; parentQName is ignored in
     * favour of MY_QNAME.
     */
    public OMElement getOMElement(QName parentQName, OMFactory oMFactory) throws ADBException {
        SubmitAPXMLResponse.ElementDataSource dataSource = new SubmitAPXMLResponse.ElementDataSource(this, this, MY_QNAME, oMFactory);
        return new OMSourcedElementImpl(MY_QNAME, oMFactory, dataSource);
    }

    public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter, boolean serializeType) throws XMLStreamException, ADBException {
        // The element is always written without an xsi:type attribute.
        serialize(parentQName, factory, xmlWriter);
    }

    /**
     * Writes the wrapper, then one child holding apxml, then two end tags. The labelled blocks let
     * the bound-namespace case skip the prefix declaration while mode is 0.
     */
    public void serialize(QName qName, OMFactory oMFactory, MTOMAwareXMLStreamWriter mTOMAwareXMLStreamWriter) throws XMLStreamException, ADBException {
        // control flag shared with the enclosing stub; 0 selects the regular path
        int mode = SubmitAPXMLWebServiceStub.z;
        String prefix = qName.getPrefix();
        String namespaceURI = qName.getNamespaceURI();
        startElement: {
            if (namespaceURI != null) {
                // If the wrapper's namespace is already in scope, the existing binding is reused
                // and no new declaration is written.
                if (mTOMAwareXMLStreamWriter.getPrefix(namespaceURI) != null) {
                    mTOMAwareXMLStreamWriter.writeStartElement(namespaceURI, qName.getLocalPart());
                    if (mode == 0) {
                        break startElement;
                    }
                }
                if (prefix == null) {
                    prefix = generatePrefix(namespaceURI);
                }
                mTOMAwareXMLStreamWriter.writeStartElement(prefix, qName.getLocalPart(), namespaceURI);
                mTOMAwareXMLStreamWriter.writeNamespace(prefix, namespaceURI);
                mTOMAwareXMLStreamWriter.setPrefix(prefix, namespaceURI);
                if (mode != 0) {
                    mTOMAwareXMLStreamWriter.writeStartElement(qName.getLocalPart());
                }
            } else {
                mTOMAwareXMLStreamWriter.writeStartElement(qName.getLocalPart());
            }
        }
        // The child always uses the namespace strings[1], with local name strings[0].
        String elementNamespace = strings[1];
        childElement: {
            if (!elementNamespace.equals("")) {
                // A new prefix is declared on the child only when its namespace is not yet in
                // scope, for example when the wrapper was written in a different namespace.
                if (mTOMAwareXMLStreamWriter.getPrefix(elementNamespace) == null) {
                    String elementPrefix = generatePrefix(elementNamespace);
                    mTOMAwareXMLStreamWriter.writeStartElement(elementPrefix, strings[0], elementNamespace);
                    mTOMAwareXMLStreamWriter.writeNamespace(elementPrefix, elementNamespace);
                    mTOMAwareXMLStreamWriter.setPrefix(elementPrefix, elementNamespace);
                    if (mode == 0) {
                        break childElement;
                    }
                }
                mTOMAwareXMLStreamWriter.writeStartElement(elementNamespace, strings[0]);
                if (mode != 0) {
                    mTOMAwareXMLStreamWriter.writeStartElement(strings[0]);
                }
            } else {
                mTOMAwareXMLStreamWriter.writeStartElement(strings[0]);
            }
        }
        // A null apxml is written as an empty element carrying one attribute with an empty value
        // (prefix strings[4], namespace strings[5], name strings[3]) instead of text.
        if (this.localApxml == null) {
            this.writeAttribute(strings[4], strings[5], strings[3], "", mTOMAwareXMLStreamWriter);
            if (mode != 0) {
                mTOMAwareXMLStreamWriter.writeCharacters(this.localApxml);
            }
        } else {
            mTOMAwareXMLStreamWriter.writeCharacters(this.localApxml);
        }
        // The first end tag closes the child and the second closes the wrapper.
        mTOMAwareXMLStreamWriter.writeEndElement();
        mTOMAwareXMLStreamWriter.writeEndElement();
    }

    /**
     * Declares prefix for namespace only when the writer has no binding yet, then writes the
     * attribute by namespace.
     */
    private void writeAttribute(String prefix, String namespace, String attributeName, String attributeValue, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        if (xMLStreamWriter.getPrefix(namespace) == null) {
            xMLStreamWriter.writeNamespace(prefix, namespace);
            xMLStreamWriter.setPrefix(prefix, namespace);
        }
        xMLStreamWriter.writeAttribute(namespace, attributeName, attributeValue);
    }

    /**
     * An empty namespace gives an unqualified attribute and returns while z is 0. Otherwise the
     * namespace is registered first, so the qualified write always has a prefix.
     */
    private void writeAttribute(String namespace, String attributeName, String attributeValue, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        if (namespace.equals("")) {
            xMLStreamWriter.writeAttribute(attributeName, attributeValue);
            if (SubmitAPXMLWebServiceStub.z == 0) return;
        }
        this.registerPrefix(xMLStreamWriter, namespace);
        xMLStreamWriter.writeAttribute(namespace, attributeName, attributeValue);
    }

    /**
     * Resolves or registers the prefix of the QName's namespace. A non-blank prefix is joined with
     * the separator literal and the local part; a blank prefix leaves only the local part. The
     * attribute is then written unqualified or qualified depending on namespace.
     */
    private void writeQNameAttribute(String namespace, String attributeName, QName qName, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        int mode = SubmitAPXMLWebServiceStub.z;
        String valueNamespace = qName.getNamespaceURI();
        String valuePrefix = xMLStreamWriter.getPrefix(valueNamespace);
        if (valuePrefix == null) {
            valuePrefix = this.registerPrefix(xMLStreamWriter, valueNamespace);
        }
        String attributeValue;
        if (valuePrefix.trim().length() > 0) {
            attributeValue = new StringBuffer().append(valuePrefix).append("").append(qName.getLocalPart()).toString();
            if (mode != 0) {
                attributeValue = qName.getLocalPart();
            }
        } else {
            attributeValue = qName.getLocalPart();
        }
        if (namespace.equals("")) {
            xMLStreamWriter.writeAttribute(attributeName, attributeValue);
            if (mode == 0) return;
        }
        this.registerPrefix(xMLStreamWriter, namespace);
        xMLStreamWriter.writeAttribute(namespace, attributeName, attributeValue);
    }

    /**
     * Writes the QName as text after making sure its namespace has a declared prefix. A null
     * namespace goes straight to the plain conversion.
     */
    private void writeQName(QName qName, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        int mode = SubmitAPXMLWebServiceStub.z;
        String namespaceURI = qName.getNamespaceURI();
        if (namespaceURI != null) {
            String prefix = xMLStreamWriter.getPrefix(namespaceURI);
            if (prefix == null) {
                prefix = generatePrefix(namespaceURI);
                xMLStreamWriter.writeNamespace(prefix, namespaceURI);
                xMLStreamWriter.setPrefix(prefix, namespaceURI);
            }
            if (prefix.trim().length() > 0) {
                xMLStreamWriter.writeCharacters(new StringBuffer().append(prefix).append("").append(ConverterUtil.convertToString(qName)).toString());
                if (mode == 0) return;
            }
            xMLStreamWriter.writeCharacters(ConverterUtil.convertToString(qName));
            if (mode == 0) return;
        }
        xMLStreamWriter.writeCharacters(ConverterUtil.convertToString(qName));
    }

    /**
     * Joins all names into one space-separated text node; a null array returns before anything is
     * written. A missing or empty prefix triggers a new declaration for that namespace.
     */
    private void writeQNames(QName[] qNames, XMLStreamWriter xMLStreamWriter) throws XMLStreamException {
        int mode = SubmitAPXMLWebServiceStub.z;
        if (qNames == null) return;
        StringBuffer stringBuffer = new StringBuffer();
        for (int index = 0; index < qNames.length; index++) {
            if (index > 0) {
                stringBuffer.append(" ");
            }
            String namespaceURI = qNames[index].getNamespaceURI();
            if (namespaceURI != null) {
                String prefix = xMLStreamWriter.getPrefix(namespaceURI);
                if (prefix == null || prefix.length() == 0) {
                    prefix = generatePrefix(namespaceURI);
                    xMLStreamWriter.writeNamespace(prefix, namespaceURI);
                    xMLStreamWriter.setPrefix(prefix, namespaceURI);
                }
                if (prefix.trim().length() > 0) {
                    stringBuffer.append(prefix).append("").append(ConverterUtil.convertToString(qNames[index]));
                    if (mode == 0) continue;
                }
                stringBuffer.append(ConverterUtil.convertToString(qNames[index]));
                if (mode == 0) continue;
            }
            stringBuffer.append(ConverterUtil.convertToString(qNames[index]));
        }
        xMLStreamWriter.writeCharacters(stringBuffer.toString());
    }

    /**
     * An existing binding is returned unchanged. Otherwise the loop alternates between checking
     * whether the candidate prefix is free and drawing a new one from BeanUtil; the first free
     * candidate is declared and returned. While mode is nonzero the first check is skipped, so the
     * generatePrefix result is always replaced.
     */
    private String registerPrefix(XMLStreamWriter xMLStreamWriter, String namespace) throws XMLStreamException {
        int mode = SubmitAPXMLWebServiceStub.z;
        String prefix = xMLStreamWriter.getPrefix(namespace);
        if (prefix == null) {
            prefix = generatePrefix(namespace);
            boolean checkPrefix = mode == 0;
            // keep drawing unique prefixes until one is not bound yet
            while (true) {
                if (checkPrefix) {
                    if (xMLStreamWriter.getNamespaceContext().getNamespaceURI(prefix) == null) {
                        xMLStreamWriter.writeNamespace(prefix, namespace);
                        xMLStreamWriter.setPrefix(prefix, namespace);
                        return prefix;
                    }
                    checkPrefix = false;
                } else {
                    prefix = BeanUtil.getUniquePrefix();
                    checkPrefix = true;
                }
            }
        }
        return prefix;
    }

    /**
     * Pairs the single child's name with its text in elementList. A null apxml stays null, and
     * there are no attributes.
     */
    public XMLStreamReader getPullParser(QName qName) throws ADBException {
        ArrayList<Object> elementList = new ArrayList<Object>();
        ArrayList<Object> attributeList = new ArrayList<Object>();
        elementList.add(new QName(strings[1], strings[0]));
        elementList.add(this.localApxml == null ? null : ConverterUtil.convertToString(this.localApxml));
        return new ADBXMLStreamReaderImpl(qName, elementList.toArray(), attributeList.toArray());
    }

    /**
     * Only single-character inputs get the extra XOR with 0x57; longer inputs pass through
     * unchanged.
     */
    private static char[] toChars(String string) {
        char[] chars = string.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) return chars;
        } while (length == 0);
        chars[0] = (char)(chars[0] ^ 0x57);
        return chars;
    }

    /**
     * The key cycles through five values by index; for example, index 5 uses 67 again.
     */
    private static String decode(char[] chars) {
        int length = chars.length;
        int index = 0;
        // every character is xor-ed with a five-value rotating key
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars).intern();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
        throw (T)throwable;
    }


/**
 * Defers writing the response bean until the OM tree asks for it, always under MY_QNAME.
 */
static final class ElementDataSource extends ADBDataSource {
    final SubmitAPXMLResponse response;
    private final OMFactory factory;

    ElementDataSource(SubmitAPXMLResponse response, ADBBean bean, QName name, OMFactory factory) {
        super(bean, name);
        this.response = response;
        this.factory = factory;
    }

    public void serialize(MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
        this.response.serialize(SubmitAPXMLResponse.MY_QNAME, this.factory, xmlWriter);
    }
}

/**
 * Reads a SubmitAPXMLResponse from a reader positioned at or before its wrapper element.
 */
public static class Factory
{
  private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
  private static final String[] strings;

  static
  {
    try
    {
      // All ten entries are in place before the AspectJ Factory reads strings[8] and strings[9].
      String[] arrayOfString = new String[10];
      arrayOfString[0] = decode(prepare(""));
      arrayOfString[1] = decode(prepare(""));
      arrayOfString[2] = decode(prepare(""));
      arrayOfString[3] = decode(prepare(""));
      arrayOfString[4] = decode(prepare(""));
      arrayOfString[5] = decode(prepare(""));
      arrayOfString[6] = decode(prepare(""));
      arrayOfString[7] = decode(prepare(""));
      arrayOfString[8] = decode(prepare(""));
      arrayOfString[9] = decode(prepare(""));
      strings = arrayOfString;
      org.aspectj.runtime.reflect.Factory localFactory = new org.aspectj.runtime.reflect.Factory(strings[8], Class.forName(strings[9]));
      ajc$tjp_0 = localFactory.makeESJP(decode(prepare("")),
          localFactory.makeMethodSig("", decode(prepare("")), strings[9], decode(prepare("")),
              decode(prepare("")), decode(prepare("")), decode(prepare(""))),
          1173);
    }
    catch (Throwable thrown)
    {
      throw rethrow$(thrown);
    }
  }

  /**
   * Parses the wrapper and its single child. Unlike the request Factory, it never changes z, so
   * parsing a response does not alter later behaviour.
   */
  public static SubmitAPXMLResponse parse(XMLStreamReader reader)
    throws Exception
  {
    int flag = SubmitAPXMLWebServiceStub.z;
    SubmitAPXMLWebServiceStub.SubmitAPXMLResponse response = new SubmitAPXMLWebServiceStub.SubmitAPXMLResponse();
    Object object = null;
    try
    {
      if (flag != 0) {
        reader.next();
      }
      while (!reader.isStartElement() && !reader.isEndElement()) {
        reader.next();
      }
      // A type attribute naming another type hands parsing over to the extension mapper
      if (reader.getAttributeValue(strings[0], strings[6]) != null)
      {
        String typeName = reader.getAttributeValue(strings[0], strings[6]);
        if (typeName != null)
        {
          String prefix = null;
          if (typeName.indexOf("") > -1) {
            prefix = typeName.substring(0, typeName.indexOf(""));
          }
          String nsPrefix = prefix == null ? "" : prefix;
          String type = typeName.substring(typeName.indexOf("") + 1);
          if (!strings[7].equals(type)) {
            return (SubmitAPXMLWebServiceStub.SubmitAPXMLResponse) SubmitAPXMLWebServiceStub.ExtensionMapper.getTypeObject(
                reader.getNamespaceContext().getNamespaceURI(nsPrefix), type, reader);
          }
        }
      }
    }
    catch (XMLStreamException e)
    {
      // Both logging calls pass the same exception, so one XMLStreamException from the type check
      // is logged twice before being wrapped in Exception.
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
      throw new Exception(e);
    }
    try
    {
      new Vector<>();
      // Moves past the wrapper's start tag toward its child.
      reader.next();
      if (flag != 0) {
        reader.next();
      }
      while (!reader.isStartElement() && !reader.isEndElement()) {
        reader.next();
      }
      // The child must be the element (strings[3], strings[2]); otherwise the method falls through
      // to the ADBException after this block.
      if (reader.isStartElement() && new QName(strings[3], strings[2]).equals(reader.getName()))
      {
        // With the attribute named strings[5] absent, the text becomes apxml. When it equals
        // strings[4] or is empty, the text is skipped and apxml stays null.
        String nilValue = reader.getAttributeValue(strings[0], strings[5]);
        if (!strings[4].equals(nilValue) && !"".equals(nilValue))
        {
          response.setApxml(ConverterUtil.convertToString(reader.getElementText()));
          if (flag != 0) {
            reader.getElementText();
          }
        }
        else
        {
          reader.getElementText();
        }
        // getElementText stops on the child's end tag; the next start or end event must then be
        // the wrapper's end.
        reader.next();
        while (!reader.isStartElement() && !reader.isEndElement()) {
          reader.next();
        }
        // Any further element is unexpected
        if (reader.isStartElement()) {
          throw new ADBException(new StringBuilder(strings[1]).append(reader.getLocalName()).toString());
        }
        return response;
      }
      throw new ADBException(new StringBuilder(strings[1]).append(reader.getLocalName()).toString());
    }
    catch (XMLStreamException e)
    {
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
      throw new Exception(e);
    }
  }

  // Single-character strings get their first character XORed with 0x5D; an empty string never returns
  private static char[] prepare(String value)
  {
    // Inputs of two or more characters are returned as they are; only a single character is XORed
    // with 0x5D.
    char[] chars = value.toCharArray();
    int length;
    do
    {
      length = chars.length;
      if (length >= 2) {
        return chars;
      }
    } while (length == 0);
    chars[0] = ((char)(0x5D ^ chars[0]));
    return chars;
  }

  // XORs every character with a five-value repeating key
  private static String decode(char[] chars)
  {
    // The key cycles through five values by index; for example, index 9 uses 93. The result is
    // interned.
    int i = 0;
    do
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 124;
        break;
      case 1:
        key = 45;
        break;
      case 2:
        key = 114;
        break;
      case 3:
        key = 82;
        break;
      default:
        key = 93;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  /**
   * Rethrows the given throwable unchanged through an erased cast, so static-initialiser failures
   * keep their original type.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown)
    throws T
  {
    throw (T) thrown;
  }
}
}
}

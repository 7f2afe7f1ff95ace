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

public class SubmitAPXMLWebServiceStub extends Stub {
   protected AxisOperation[] _operations;
   private HashMap faultExceptionNameMap = new HashMap<>();
   private HashMap faultExceptionClassNameMap = new HashMap<>();
   private HashMap faultMessageMap = new HashMap<>();
   private QName[] opNameArray = null;
   public static boolean z;
   private static final String[] strings;

   static {
      // Decodes the string table.
      String[] table = new String[8];
      String[] target = table;
      int index = 0;
      String encoded = "";
      int next = -1;
      decode: while (true) {
         int current = next;
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int position = 0;
         int end = length;
         char[] buffer = chars;
         int done;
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
                  if (end != 0) {
                     break;
                  }
                  work = buffer;
                  at = end;
               }
               done = 1;
               continue;
            }
            if (end <= position) {
               String decoded = new String(buffer).intern();
               int at = end;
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

   public SubmitAPXMLWebServiceStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
      this(configurationContext, targetEndpoint, false);
   }

   public SubmitAPXMLWebServiceStub(ConfigurationContext configurationContext, String targetEndpoint, boolean useSeparateListener) throws AxisFault {
      this.populateAxisService();
      this.populateFaults();
      this._serviceClient = new ServiceClient(configurationContext, this._service);
      this._serviceClient.getServiceContext().getConfigurationContext();
      this._serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
      this._serviceClient.getOptions().setUseSeparateListener(useSeparateListener);
   }

   public SubmitAPXMLWebServiceStub(ConfigurationContext configurationContext) throws AxisFault {
      this(configurationContext, strings[0]);
   }

   public SubmitAPXMLWebServiceStub() throws AxisFault {
      this(strings[0]);
   }

   public SubmitAPXMLWebServiceStub(String targetEndpoint) throws AxisFault {
      this(null, targetEndpoint);
   }

   private void populateAxisService() throws AxisFault {
      this._service = new AxisService(strings[3] + this.hashCode());
      this._operations = new AxisOperation[1];
      AxisOperation operation = new OutInAxisOperation();
      operation.setName(new QName(strings[2], strings[1]));
      this._service.addOperation(operation);
      this._operations[0] = operation;
   }

   private void populateFaults() {
   }

   public SubmitAPXMLWebServiceStub$SubmitAPXMLResponse SubmitAPXML(SubmitAPXMLWebServiceStub$SubmitAPXML apxml) throws RemoteException {
      boolean flag = SubmitAPXMLWebServiceStub.z;
      SubmitAPXMLWebServiceStub$SubmitAPXMLResponse response;
      try {
         OperationClient client = this._serviceClient.createClient(this._operations[0].getName());
         client.getOptions().setAction(strings[7]);
         client.getOptions().setExceptionToBeThrownOnSOAPFault(true);
         addPropertyToOperationClient(client, strings[6], "");
         MessageContext messageContext = new MessageContext();
         Object unused = null;
         SOAPEnvelope envelope = this.toEnvelope(getFactory(client.getOptions().getSoapVersionURI()), apxml,
               this.optimizeContent(new QName(strings[2], strings[1])));
         this._serviceClient.addHeadersToEnvelope(envelope);
         messageContext.setEnvelope(envelope);
         client.addMessageContext(messageContext);
         client.execute(true);
         SOAPEnvelope returnEnvelope = client.getMessageContext(strings[5]).getEnvelope();
         Object object = this.fromOM(returnEnvelope.getBody().getFirstElement(),
               SubmitAPXMLWebServiceStub$SubmitAPXMLResponse.class, this.getEnvelopeNamespaces(returnEnvelope));
         messageContext.getTransportOut().getSender().cleanup(messageContext);
         response = (SubmitAPXMLWebServiceStub$SubmitAPXMLResponse) object;
      } catch (AxisFault fault) {
         OMElement detail = fault.getDetail();
         if (detail != null) {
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
      if (flag) {
         EngineSetting.z = !EngineSetting.z;
      }
      return response;
   }

   private Map getEnvelopeNamespaces(SOAPEnvelope envelope) {
      boolean flag = SubmitAPXMLWebServiceStub.z;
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

   private boolean optimizeContent(QName operationName) {
      boolean flag = SubmitAPXMLWebServiceStub.z;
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

   private OMElement toOM(SubmitAPXMLWebServiceStub$SubmitAPXML apxml, boolean optimizeContent) throws AxisFault {
      try {
         return apxml.getOMElement(SubmitAPXMLWebServiceStub$SubmitAPXML.MY_QNAME, OMAbstractFactory.getOMFactory());
      } catch (ADBException e) {
         throw AxisFault.makeFault(e);
      }
   }

   private OMElement toOM(SubmitAPXMLWebServiceStub$SubmitAPXMLResponse response, boolean optimizeContent) throws AxisFault {
      try {
         return response.getOMElement(SubmitAPXMLWebServiceStub$SubmitAPXMLResponse.MY_QNAME,
               OMAbstractFactory.getOMFactory());
      } catch (ADBException e) {
         throw AxisFault.makeFault(e);
      }
   }

   private SOAPEnvelope toEnvelope(SOAPFactory factory, SubmitAPXMLWebServiceStub$SubmitAPXML apxml, boolean optimizeContent) throws AxisFault {
      try {
         SOAPEnvelope envelope = factory.getDefaultEnvelope();
         envelope.getBody().addChild(apxml.getOMElement(SubmitAPXMLWebServiceStub$SubmitAPXML.MY_QNAME, factory));
         return envelope;
      } catch (ADBException e) {
         throw AxisFault.makeFault(e);
      }
   }

   private SOAPEnvelope toEnvelope(SOAPFactory factory) {
      return factory.getDefaultEnvelope();
   }

   private Object fromOM(OMElement element, Class type, Map extraNamespaces) throws AxisFault {
      try {
         if (SubmitAPXMLWebServiceStub$SubmitAPXML.class.equals(type)) {
            return SubmitAPXMLWebServiceStub$SubmitAPXML$Factory.parse(element.getXMLStreamReaderWithoutCaching());
         }
         if (!SubmitAPXMLWebServiceStub$SubmitAPXMLResponse.class.equals(type)) {
            return null;
         }
         return SubmitAPXMLWebServiceStub$SubmitAPXMLResponse$Factory.parse(element.getXMLStreamReaderWithoutCaching());
      } catch (Exception e) {
         throw AxisFault.makeFault(e);
      }
   }
}

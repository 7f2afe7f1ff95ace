/*
 * Builds a SubmitAPXMLWebServiceStub$SubmitAPXMLResponse from an XMLStreamReader. The static
 * initializer first fills a ten-entry string table by passing literals through toKeyedChars,
 * fromKeyedChars and getMask, then builds the AspectJ join point used for logging. parse() moves
 * to the first element. It hands off to SubmitAPXMLWebServiceStub$ExtensionMapper when a type
 * attribute names another type; otherwise it reads exactly one expected child into setApxml. The
 * shared counter SubmitAPXMLWebServiceStub.z decides whether the element loops look at the current
 * event before advancing, and parse may raise that counter when AbstractEngineTransport.z is set.
 */
package com.mitebex.apex.services.soap;

import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.foundation.log.ExceptionLogging;

import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.ADBException;
import org.apache.axis2.databinding.utils.ConverterUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Utility class that creates and processes SubmitAPXMLResponse instances.
 */
public class SubmitAPXMLWebServiceStub$SubmitAPXMLResponse$Factory {

	/**
	 * Join point passed to the ExceptionLogging before-advice in both catch blocks of parse; it is
	 * assigned once, in the last step of the static initializer.
	 */
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	/**
	 * Lookup table read by index in parse; it is assigned only after all ten slots are written.
	 */
	private static final String[] strings;
	
	static {
	      try {    
	         String[] decoded = new String[10];
	         int index = 0;
	         String encoded = "";
	         // State starts at -1, so the default branch fills slot 0 and moves to state 0. Each
	         // case then fills the current slot and advances: state 0 writes slot 1, and so on, up
	         // to state 8, which writes slot 9 and leaves the loop.
	         int state = -1;

	         while(true) {
	            String value = fromKeyedChars(toKeyedChars(encoded));
	            switch(state) {
	            case 0:
			        decoded[index] = value;
			        index = 2;
			        encoded = "";
			        state = 1;
			        continue;
	            case 1:
			        decoded[index] = value;
			        index = 3;
			        encoded = "";
			        state = 2;
			        continue;
	            case 2:
			        decoded[index] = value;
			        index = 4;
			        encoded = "";
			        state = 3;
			        continue;
	            case 3:
			        decoded[index] = value;
			        index = 5;
			        encoded = "";
			        state = 4;
			        continue;
	            case 4:
			        decoded[index] = value;
			        index = 6;
			        encoded = "";
			        state = 5;
			        continue;
	            case 5:
			        decoded[index] = value;
			        index = 7;
			        encoded = "";
			        state = 6;
			        continue;
	            case 6:
			        decoded[index] = value;
			        index = 8;
			        encoded = "";
			        state = 7;
			        continue;
	            case 7:
			        decoded[index] = value;
			        index = 9;
			        encoded = "";
			        state = 8;
			        continue;
	            case 8:
		        decoded[index] = value;
		        strings = decoded;
		        // Class.forName may throw; the catch below rethrows it through sneakyThrow.
		        Factory factory = new Factory(strings[9],
		        		Class.forName(strings[8]));
		        ajc$tjp_0 = factory.makeESJP(fromKeyedChars(toKeyedChars("")),
		        		factory.makeMethodSig("", fromKeyedChars(toKeyedChars("")), strings[8],
		        				fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars("")),
		        				fromKeyedChars(toKeyedChars("")), fromKeyedChars(toKeyedChars(""))),
		        		1173);
		        break;
	            default:
	               decoded[index] = value;
	               index = 1;
	               encoded = "";
	               state = 0;
	               continue;
	            }
	            break;
	         }
	      } catch (Throwable thrown) {
	         // A non-Error throwable escaping a static initializer reaches callers wrapped in
	         // ExceptionInInitializerError, so the class cannot be used afterwards.
	         throw sneakyThrow(thrown);
	      }
		
	}	


    /**
     * Parse the given XMLStreamReader into a SubmitAPXMLResponse instance.
     * 
     * @param reader an XMLStreamReader pointed at the start of a SubmitAPXMLResponse
     * @return the parsed object
     * @throws Exception if an error occurs wile parsing
     */
    public static SubmitAPXMLWebServiceStub$SubmitAPXMLResponse parse(XMLStreamReader reader)
    		throws Exception {
    	// When the shared counter is zero, both loops examine the reader's current event first;
    	// otherwise they call next() before looking.
    	int stubState = SubmitAPXMLWebServiceStub.z;

    	SubmitAPXMLWebServiceStub$SubmitAPXMLResponse object = new SubmitAPXMLWebServiceStub$SubmitAPXMLResponse();

       try {
          // advance to the first start or end element
          byte atElement = 0;
          if(stubState == 0) {
             atElement = 1;
          }

          while(true) {
             if(atElement == 0) {
                reader.next();
                atElement = 1;
             } else {
                // Text, comments and other non-element events are skipped until the reader sits on
                // a start or end element.
                if(!reader.isStartElement() && !reader.isEndElement()) {
                   atElement = 0;
                   continue;
                }
                if(reader.getAttributeValue(strings[0], strings[1]) != null) {
                   String type = reader.getAttributeValue(strings[0], strings[1]);
                   if(type != null) {
                      String nsPrefix 
                      	= null;
                      if(type.indexOf("") > -1) {
                         nsPrefix = type.substring(0, type.indexOf(""));
                      }

                      if(nsPrefix == null) {
                         nsPrefix = "";	
                      }

                      String typeName 
                      	= type.substring(type.indexOf("") + 1);
                      // A type name that differs from table entry 3 is built by the extension
                      // mapper from the namespace bound to the prefix, and that object is returned
                      // instead.
                      if(!strings[3].equals(typeName)) {
                         return (SubmitAPXMLWebServiceStub$SubmitAPXMLResponse)SubmitAPXMLWebServiceStub$ExtensionMapper.getTypeObject(reader.getNamespaceContext().getNamespaceURI(nsPrefix), typeName, reader);
                      }
                   }
                }
                // Reached as soon as an element is found, whether or not it carries the type
                // attribute.
                break;
             }
          }
       } catch (XMLStreamException e) {
           ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, 
        		   ajc$tjp_0);
          throw new Exception(e);
       }

       try {
          Vector<Object> handledAttributes = new Vector<>();
          // Steps past the wrapper element so the loop below looks at its content.
          reader.next();
          
          byte atElement = 0;
          if(stubState == 0) {
             atElement = 1;
          }

          
          while(true) {
             if(atElement == 0) {
                reader.next();
                atElement = 1;
             } else {
                if(!reader.isStartElement() && !reader.isEndElement()) {
                   atElement = 0;
                   continue;
                }
                	
	            // Only the element whose namespace and local name equal table entries 5 and 2 is
	            // accepted.
	            if(reader.isStartElement() && 
	            		((new QName(strings[5], strings[2]).equals(reader.getName())))) {
	
		            String attributeValue = reader.getAttributeValue(strings[0], strings[4]);
		            // The text is stored only when the attribute holds neither table entry 7 nor
		            // an empty value; otherwise it is read and dropped, so the reader still moves
		            // past the element.
		            if(!strings[7].equals(attributeValue) && !"".equals(attributeValue)) {
		               object.setApxml(ConverterUtil.convertToString(reader.getElementText()));
		               if(stubState != 0) {
		            	   reader.getElementText();
		               }
		            } else {
		               reader.getElementText();
		            }
		
		            reader.next();
		          
		            // Skip to the next element event after the child's end tag.
		            while(!reader.isStartElement() && !reader.isEndElement()) {
		               reader.next();
		            }
		
		            // Any further start element after the single child is rejected as unexpected
		            // content.
		            if(reader.isStartElement()) {
		               throw new ADBException(strings[6] + reader.getLocalName());
		            }
		            break;
	            }

	            // Any other element, start or end, fails with table entry 6 followed by its local
	            // name.
	            throw new ADBException(strings[6] + reader.getLocalName());
             }
          }
          
       } catch (XMLStreamException e) {
    	   ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, 
        		   ajc$tjp_0);
    	   ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, 
        		   ajc$tjp_0);
          // Stream errors are logged first, then rethrown wrapped in a checked Exception.
          throw new Exception(e);
       }

 	   // Raising the shared counter makes later parse calls use the advance-first path.
 	   if(AbstractEngineTransport.z) {
 		   stubState++;
 		   SubmitAPXMLWebServiceStub.z = stubState;
 	   }
       return object;
    }

  /**
   * Strings of two or more characters come back unchanged, and an empty string yields an empty
   * array. A single character is XORed with 109, in place, on the array returned by toCharArray.
   */
  private static char[] toKeyedChars(String s) {

      char[] chars = s.toCharArray();
     
      char[] chars2 = chars;       
      int yield = chars.length;
      // only strings shorter than two characters carry the extra key
      if (yield >= 2) { 
    	  return chars;
      }

      if (yield != 0)        
          chars2[0] = (char)(chars2[0] ^ 109); 

      return chars2;
  }
  
 /**
  * Each position is XORed with getMask of its index. For a one-character input the branch below
  * handles index 0 with mask 55, so toKeyedChars and this method together apply 109 and then 55.
  */
 private static String fromKeyedChars(char[] chars) {
      
      int last = chars.length;
      int current = 0;

      // a string of at most one character is still unmasked once
      if (last <= 1) {
          chars[current] = (char) (chars[current] ^ getMask(current));
          current++;
      }
     
      // Example: index 7 gives 7 % 5 = 2, so it uses mask 118.
      while (last > current){        
          chars[current] = (char) (chars[current] ^ getMask(current));        
          current++;
      }
        
      // Interning makes equal results share one String instance; parse still compares them with
      // equals.
      return (new String(chars)).intern();
      
 } 
 
 /**
  * Returns 55, 53, 118, 61 or 109 for i % 5 of 0 to 4, a cycle of period five.
  */
 private static char getMask(int i) {
     
      int mod = i % 5;
      char result;
     
      switch (mod) {
        case 0:
            result = 55;
            break;
        case 1:
            result = 53;
            break;
        case 2:
            result = 118;
            break;
        case 3:
            result = 61;
            break;
        default:
            result = 109; 
            break;        
      }

      return result;
 }    		 
 
 @SuppressWarnings("unchecked")
 private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	      // Erasure turns the cast into a no-op, so a checked exception escapes without being
	      // declared. The RuntimeException return type lets callers write throw sneakyThrow(...)
	      // to end control flow.
	      throw (T) thrown;
 }      
}

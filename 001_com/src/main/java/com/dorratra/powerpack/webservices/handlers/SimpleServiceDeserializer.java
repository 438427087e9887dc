package com.dorratra.powerpack.webservices.handlers;

import com.dorratra.powerpack.webservices.WSMUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Provides a partial deserialization of a message.
 * Since only the service name is required,
 * parsing is stopped once the service element is found.
 */
public class SimpleServiceDeserializer extends DefaultHandler {
    
   // cache SAXParser objects per thread for re-use
   private static ThreadLocal parserCache = new ThreadLocal() {
     protected synchronized Object initialValue() {
	SAXParser parser = null;

        // Each thread builds its own parser once, because a SAXParser is not safe to share between
        // threads; the handler instance is passed per parse, so reuse across messages keeps no
        // state.
        try {
          SAXParserFactory spf = SAXParserFactory.newInstance();
          // External general and parameter entities are switched off so the parser never fetches
          // outside content named in the message.
          spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          parser = spf.newSAXParser();
        } catch (ParserConfigurationException pe) {
          WSMUtils.getLogger().error(pe);
        } catch (SAXException se) {
          WSMUtils.getLogger().error(se);
        }

        // Null when configuration fails; parse() would then throw a NullPointerException on the
        // first call from this thread.
        return parser;
    }
   };
    
    private boolean partialParsing;

    boolean doneParsing = false;
    boolean inBody = false;  
    boolean inHeader = false;
    
    protected String  inputString;
    
    private String serviceName = "";
    private String operationName = "";
    
    private String savedNs = "";
    private Hashtable savedDefines = null;
    
    /**
     * Constructs a deserializer given a SOAP message.
     * @param input,  the SOAP string to parse
     */
    public SimpleServiceDeserializer(String input) {
        inputString = input;

        // Only messages longer than 1024 characters are cut short by an exception; a message of
        // exactly 1024 characters is parsed to the end.
        if (inputString.length() > 1024) {
           partialParsing = true;
        } else {
           partialParsing = false;
        }
    }
    
    public void startDocument() {
       // don't do anything here
    }
    
    public void startElement(String uri, String name, String qName,
                             Attributes atts) 
    {
       // Only the first element that is neither Envelope, Body nor Header content is inspected;
       // every element after it is ignored.
       if (doneParsing == false)
       {
          String opURI = "";
  
          // get the string with the namespace prefix
          int idx = qName.indexOf(':');
          // indexOf returns -1 without a prefix, so substring(idx+1) below yields the whole name;
          // a name like "ns1:getQuote" gives prefix "ns1" and name "getQuote".
          if (idx > 0)  // -1 if there is no prefix
          {
             opURI = qName.substring(0, idx);
          }
          
          // get the operation name
          operationName = qName.substring(idx+1); // without namespace prefix
  
          if (savedDefines == null) {
             // if there are none saved, create a new hashtable
             savedDefines = new Hashtable();
          }
              
          // header blocks are not operations
          if (operationName.equalsIgnoreCase("Header") || inHeader)
          {
              inHeader = true;
          }
          // look at the start of the body
          else if ((operationName.equalsIgnoreCase("Body")) || (operationName.equalsIgnoreCase("Envelope")))
          {
              // get the namespace prefixes
              getDefinesFromAttr(atts);
          }
          else
          {
             // we are in the operation
             savedNs = opURI;
  
             // The operation element's own xmlns attributes are read before the lookup, so a
             // prefix declared on that element also resolves.
             getDefinesFromAttr(atts);
  
             // look in the dictionary for the namespace URI corresponding to this prefix
             if (savedDefines != null) {
                // With no prefix, savedNs is "" and matches the default "xmlns" declaration;
                // without one the service name stays "".
                if (savedDefines.containsKey(savedNs)) {
                   serviceName = (String) savedDefines.get(savedNs);
                }
             }
  
             // Set even when the prefix was not found, so the first operation element alone
             // decides the result.
             doneParsing = true;
          }
       }
       else
       {
          if (partialParsing) {
             // Aborting the parse is the only way to stop SAX early; parse() recognises this exact
             // message, so the two texts must stay identical.
             throw new RuntimeException( "Done parsing" );
          }
       }
    }
    
    public void characters(char[] ch, int start, int length) {
        // don't do anything with the chars inside tags
    }
    
    public void endElement(String namespaceURI, String localName,
                           String qName) {

      // leave the header once it closes
      int idx = qName.indexOf(':');
      if (qName.substring(idx+1).equalsIgnoreCase("Header")) {
         inHeader = false;
      }
    }
        
    public void endDocument() {
       // don't do anything with the end
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }
  
    public void endPrefixMapping(String prefix) throws SAXException {
    }
    
    /**
     * Parses the request string, collecting the Service Name and Operation Name.
     */
    public void parse() throws SAXException 
    {
      // set the parsing attributes
      if (inputString != null) 
      {
            InputSource oInputSource = new InputSource(new StringReader(inputString));
            try 
            {  
              // Parse the request
              SAXParser parser =
                          (SAXParser) parserCache.get();

              // This handler collects results in its own fields, so each instance should be parsed
              // only once.
              parser.parse(oInputSource, this);
            }
            catch (IOException e) 
            {
              // Wrapped so callers only need to handle SAXException.
              throw new SAXException( e );
            } 
            catch (RuntimeException ex) 
            {  
              // "Done parsing" is thrown by startElement to stop further parsing;
              // it is ignored, anything else is rethrown
              if (!"Done parsing".equals(ex.getMessage()))
                 throw ex;
            }
            // garbage collect
            oInputSource = null;
      }
      // Cleared even when no parse ran, so a second call to parse() does nothing.
      inputString = null;
    }
    
    /**
     * Return the service name
     *
     * @return  the cached service name value.
     */
    public String getServiceName() {
        return this.serviceName;
    }

    /**
     * Return the operation name
     *
     * @return  the cached operation name value.
     */
    public String getOperationName() {
        return this.operationName;
    }
    
    /**
     * Records prefix to URI for every "xmlns:" attribute; a later declaration of the same prefix
     * replaces the earlier one. A plain "xmlns" default declaration is stored under "".
     */
    private void getDefinesFromAttr(Attributes atts)
    {
      String qName = "";
      String ns = "";

     if (atts != null) 
     {
        // Each attribute
        if (savedDefines == null)
        {
           // if there are none saved, create a new hashtable
           savedDefines = new Hashtable();
        }
        
        for (int i = 0; i < atts.getLength(); i++) 
        {
           qName = atts.getQName(i);
           // get the namespace prefix
           
           if (qName.equals("xmlns"))
           {
              savedDefines.put("", atts.getValue(i));
           }
           int xmlnsIndex = qName.indexOf("xmlns:");
           if (xmlnsIndex >= 0)
           {
              // extract the namespace prefix
              qName = qName.substring(xmlnsIndex+6, qName.length());
              ns = atts.getValue(atts.getQName(i));
              savedDefines.put(qName, ns);
           }
         }
     }
    }
    
    
}

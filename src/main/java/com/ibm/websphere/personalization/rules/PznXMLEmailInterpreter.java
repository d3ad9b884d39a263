/*
 * Carries out an email action from a rule's XML. It builds one EmailRequest for the current rule
 * name and user and fills it from the child elements of the rule element's emailParams element. It
 * then sends the request and returns it in a one-element array. setEmailRequestAttributes walks
 * those children in document order and hands each recipient, from, subject or bodyURI element to
 * its own helper; any other tag is skipped. Each helper reads its nested value element, resolves
 * it through the inherited handleValue with the scratch pad and request context, and passes the
 * string to the EmailRequest. The DOM helpers look only at direct children and filter them by node
 * type and, where one is given, by tag name.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;
import com.ibm.websphere.personalization.rules.email.EmailRequest;

import java.util.ArrayList;
import java.util.Map;

import javax.mail.internet.AddressException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Interpreter for emailActions
 * <pre>
 * recipient -"to","cc" or "bcc" [multiple recipient's allowed]
 * from - from address
 * subject - message subject
 * bodyURI - URI of the message body
 * </pre>
 */


public class PznXMLEmailInterpreter extends PznXMLInterpreter
{
  private static final String COPYRIGHT = 
    "Licensed Materials - Property of Example, 5724-E76 and 5724-E77, (C) Copyright Example Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

  private static final String copyright = "Licensed Materials - Property of Example\n\n5724-B88\n\n\u00a9 Copyright Example Corp.  2001, 2002";

  private static final Logger log = LogFactory.getLog(PznXMLEmailInterpreter.class);

  /**
   * A PersonalizationException thrown while the attributes are being set propagates out of this
   * method before send is reached.
   */
  @Override
  public Object[]
    evaluateXML  (RequestContext requestContext,
                  Map triggerParams,
                  Map scratchPad)
    throws PersonalizationException
  {
    if (log.isEntryExitEnabled()) 
    {
      log.entering(PznXMLEmailInterpreter.class.getName(), "evaluateXML");  
    }

    
     //Setup this event  
    
     String ruleName = this.getRuleName();
     String userId = getCurrentUserId(requestContext);   
     EmailRequest emailRequest = EmailRequest.getEmailRequest(ruleName,userId,requestContext);
     // The single request is wrapped in an array to match the Object[] return type.
     EmailRequest[] emailRequests = new EmailRequest[1];
     emailRequests[0]=emailRequest;
   
    //Get the email Param
    
     Element emailParamsElem =  getDOMChildElement( getRuleElement(), "emailParams");
     ArrayList emailArgs = getDOMChildElements (emailParamsElem);     
     // Elements are applied in document order, so several recipient elements each add an address
     // to the same request.
     setEmailRequestAttributes(emailArgs, emailRequest,  scratchPad, requestContext);
    
    //send email
    emailRequest.send();
    
    if (log.isDebugEnabled())
  log.debug ("evaluateXML", "sent email successfully",  new Object[] {ruleName, userId});
    
    if (log.isEntryExitEnabled()) 
      log.exiting(PznXMLEmailInterpreter.class.getName(),
         "evaluateXML");
   
    return emailRequests;

    }


    /**
     * The user id is the username the request context reports for the current request.
     */
    private String getCurrentUserId (RequestContext requestContext ) throws PersonalizationException {
      return requestContext.getRequestUsername();
    }
    
    /** returns the child element of this type of the given element  */
    public Element getDOMChild (Node parent, short nodeType, String tagName)
    {
      // Only direct children are scanned, and the first match wins; the cast to Element needs
      // nodeType to select element nodes, which getDOMChildElement ensures by passing
      // Node.ELEMENT_NODE.
      NodeList childNodes = parent.getChildNodes();
      for (int i=0; i < childNodes.getLength(); i++)
      {
        Node n = childNodes.item(i);
        short type = n.getNodeType();
        if (type==nodeType)
          if (((Element)n).getTagName().equals(tagName))
            return (Element) n;
      }
      // Null means no direct child matched; the email helpers pass that null straight to
      // handleValue.
      return null;
    }

    public Element getDOMChildElement (Node parent, String tagName)
    {
      return getDOMChild(parent, Node.ELEMENT_NODE, tagName);
    }

    /**
     * Returns an ArrayList of Element containing all the Element
     * children of the given node in order. 
     */
    public ArrayList getDOMChildElements (Node parent)
    {
      return getDOMChildren(parent, Node.ELEMENT_NODE);
    }

    /**
     * Returns an ArrayList of Node containing all children of the
     * given node of the same type in order. For elements, the
     * Nodetype is Node.ELEMENT_NODE, also for text tokens Node.TEXT_NODE
     * or CDATA Node.CDATA_SECTION_NODE.
     */
    public ArrayList getDOMChildren (Node parent, short nodeType)
    {
      // Grandchildren are not collected, and an empty list comes back when no child has the
      // requested type.
      ArrayList retVal = new ArrayList();
      NodeList childNodes = parent.getChildNodes();
      for (int i=0; i < childNodes.getLength(); i++)
      {
        Node n = childNodes.item(i);
        short type = n.getNodeType();
        if (type==nodeType)
        {
          retVal.add(n);
        }
      }
      return retVal;
    }
    
    
    private void setEmailRequestAttributes(ArrayList emailArgs, 
                 EmailRequest emailRequest,
                 Map scratchPad, 
                 RequestContext requestContext) 
    throws PersonalizationException 
    {
      if (log.isEntryExitEnabled()) 
        log.entering(PznXMLEmailInterpreter.class.getName(), "setEmailRequestAttributes");

      // A child with any other tag name falls through every branch and is ignored without a
      // warning.
      for (int i=0; i < emailArgs.size(); i++)
      {
        Element arg = (Element) emailArgs.get(i);
        String tagName = arg.getTagName();
        if (tagName.equals("recipient"))
        { 
          addEmailRecipient(arg, emailRequest, scratchPad, requestContext);
        }
        else if (tagName.equals("from"))
        {
          setFrom(arg, emailRequest,  scratchPad, requestContext);
        }
        else if (tagName.equals("subject"))
        {
          setSubject(arg, emailRequest,  scratchPad, requestContext);
        }
        else if (tagName.equals("bodyURI"))
        {
          setBodyURI(arg, emailRequest,  scratchPad, requestContext);
        }

      }
      if (log.isEntryExitEnabled()) 
        log.exiting(PznXMLEmailInterpreter.class.getName(), "setEmailRequestAttributes");
    }
    
    private void addEmailRecipient(Element emailTextElement, 
                 EmailRequest emailRequest,
                 Map scratchPad, 
                 RequestContext requestContext) throws PersonalizationException 
    {
      if (log.isEntryExitEnabled()) 
        log.entering(PznXMLEmailInterpreter.class.getName(), "addEmailRecipient");

      // getAttribute returns an empty string when the attribute is missing. A missing or
      // unrecognized value therefore keeps TO, and the address goes to the "to" list.
      String attr = emailTextElement.getAttribute("recipient");
      
      // TO is the default, so a recipient element with no recipient attribute still adds its
      // address to the "to" list.
      int recipientType = EmailRequest.TO;
      String value = null;
      
            
      // The address comes from a nested value element, for example <recipient
      // recipient="cc"><value>…</value></recipient>.
      Element valueElement = getDOMChildElement( emailTextElement, "value");         
      
       // handleValue's result is cast to String, so a value element that resolves to another type
       // fails here with a ClassCastException.
       value = (String) this.handleValue(valueElement,scratchPad, requestContext);
       
	   if (attr.equals("to"))
       {
         recipientType=EmailRequest.TO;
       }
       else if (attr.equals("cc"))
       {
         recipientType=EmailRequest.CC;
       }
       else if (attr.equals("bcc"))
       {
         recipientType=EmailRequest.BCC;
       }
      // Only AddressException is caught, and it goes to handleException with a message naming the
      // recipient address.
      try{
        emailRequest.addRecipient(value, recipientType);
      }catch(AddressException e){
        this.handleException(e,"Invalid recipient email address", requestContext);
      }


      if (log.isEntryExitEnabled()) 
        log.exiting(PznXMLEmailInterpreter.class.getName(), "addEmailRecipient");
    }

	private void setFrom (Element emailTextElement, 
                 EmailRequest emailRequest,
                 Map scratchPad, 
                 RequestContext requestContext)
		throws PersonalizationException 
    {
      if (log.isEntryExitEnabled()) 
        log.entering(PznXMLEmailInterpreter.class.getName(), "setFrom");

      String value = null;
            
      Element valueElement = getDOMChildElement( emailTextElement, "value");         
      
	  value = (String) this.handleValue(valueElement, scratchPad, requestContext);
	  // Throwable is caught, so any failure in setFrom, not only a malformed address, goes to
	  // handleException.
	  try{
	  	emailRequest.setFrom(value);
	  }catch(Throwable e){
        this.handleException(e,"Invalid from e-mail address", requestContext);
	  }
      
      
      if (log.isEntryExitEnabled()) 
        log.exiting(PznXMLEmailInterpreter.class.getName(), "setFrom");
    }

    private void setSubject (Element emailTextElement, 
                 EmailRequest emailRequest,
                 Map scratchPad, 
                 RequestContext requestContext)
		throws PersonalizationException 
    {
      if (log.isEntryExitEnabled()) 
        log.entering(PznXMLEmailInterpreter.class.getName(), "setSubject");

      String value = null;
     
      Element valueElement = getDOMChildElement( emailTextElement, "value");      
      value = (String) this.handleValue(valueElement, scratchPad, requestContext);
	  // No try block surrounds setSubject, so any exception it throws propagates to evaluateXML.
	  emailRequest.setSubject(value);
      
	  if (log.isEntryExitEnabled()) 
        log.exiting(PznXMLEmailInterpreter.class.getName(), "setSubject");
    }

    private void setBodyURI (Element emailTextElement, 
                 EmailRequest emailRequest,
                 Map scratchPad, 
                 RequestContext requestContext)
		throws PersonalizationException 
    {
      if (log.isEntryExitEnabled()) 
		log.entering(PznXMLEmailInterpreter.class.getName(), "setBodyURI");

      String value = null;
      
      Element valueElement = getDOMChildElement( emailTextElement, "value");
        value = (String) this.handleValue(valueElement, scratchPad, requestContext);
		try{
		  // Failures here reach handleException with an empty message, unlike the recipient and
		  // from helpers, which supply their own text.
		  emailRequest.setBodyURL(value);
		}catch(Throwable e){
		  // any failure setting the body URL is passed to handleException
		  this.handleException(e,"", requestContext);
		}

      
      if (log.isEntryExitEnabled()) 
		log.exiting(PznXMLEmailInterpreter.class.getName(), "setBodyURI");
    }
}

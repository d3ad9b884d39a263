/*
 * Resolves XML external entities by looking up the system identifier as a class-loader resource,
 * ignoring the public identifier.
 */
package com.ibm.websphere.personalization.xml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ClassLoaderEntityResolver implements EntityResolver {
   private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor, 5724-E76 and 5724-E77, (C) Copyright Example Vendor Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
   private ClassLoader cl = null;
 
   public ClassLoaderEntityResolver() {
       // Defaults to the loader that loaded this class.
       this(ClassLoaderEntityResolver.class.getClassLoader());
   }
   
   public ClassLoaderEntityResolver(ClassLoader cl) {
       this.cl = cl;
   }
   
   @Override
   public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
       if (systemId != null) {
           InputStream is = null;
           // Any exception from the lookup is printed and handled like a missing resource.
           try {
               is = this.cl.getResourceAsStream(systemId);
           }
           catch (Exception exp) {
               exp.printStackTrace();
           }
           
           if (is != null) {
               return new InputSource(is);
           }
       }
       // A null result makes the SAX parser fall back to its default resolution of the system
       // identifier.
       return null;
   }
}

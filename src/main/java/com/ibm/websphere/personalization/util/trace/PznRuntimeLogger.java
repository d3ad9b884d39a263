/*
 * Reports rule-processing failures and writes per-rule audit records. handleException lets
 * PznXMLInterpreter deal with an error and rethrows only under a rethrowing scheme. writeAuditLog
 * appends one XML element per call to a file under the install root.
 */
package com.ibm.websphere.personalization.util.trace;

import com.ibm.wcp.runtime.util.RuntimeUtils;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.rules.PznXMLInterpreter;
import com.ibm.websphere.personalization.rules.RuleProcessingException;
import com.ibm.websphere.personalization.util.WASUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class PznRuntimeLogger
{
  private static final String COPYRIGHT = "Licensed Materials - Property of Acme Software, 5724-E76 and 5724-E77, (C) Copyright Acme Software 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.";

  public static void handleException(Throwable e, String rulesJSP, RequestContext rcontext)
    throws Throwable
  {
    // The scheme is read before delegating, so the scheme in force for this request decides what
    // happens to anything the interpreter throws.
    String handlingScheme = RuntimeUtils.getRuntimeExceptionHandlingScheme(rcontext);

    try {
      PznXMLInterpreter.handleException(e, rulesJSP, rcontext);
    }
    catch (Throwable t)
    {
      // Unwraps one level: a RuleProcessingException with a cause is replaced by that cause, and
      // one without a cause is kept as it is.
      if ((t instanceof RuleProcessingException)) {
        RuleProcessingException rpe = (RuleProcessingException)t;
        if (rpe.getCause() != null) {
          t = rpe.getCause();
        }
      }

      // Seven scheme names rethrow; any other scheme, or a null one, swallows the throwable and
      // returns normally.
      if (("rethrow_exception".equals(handlingScheme)) || ("logMessage_stderr_rethrow".equals(handlingScheme)) || ("logMessage_stdout_rethrow".equals(handlingScheme)) || ("logStackTrace_stderr_rethrow".equals(handlingScheme)) || ("logStackTrace_stdout_rethrow".equals(handlingScheme)) || ("logMessageAndStackTrace_stderr_rethrow".equals(handlingScheme)) || ("logMessageAndStackTrace_stdout_rethrow".equals(handlingScheme)))

      {
        throw t;
      }
    }
  }

  public static void writeAuditLog(String ruleName, String userId, String dateUsed)
  {
    FileOutputStream fos = null;
    PrintWriter pw = null;
    String path = WASUtils.getPznInstallRoot() + "audit" + File.separator;
    String fileName = "PznAudit_" + userId + "_" + ruleName + ".xml";
    // Separators become underscores, so the names cannot add folders; for example, userId "a/b"
    // and ruleName "r" give PznAudit_a_b_r.xml.
    fileName = fileName.replace('/', '_').replace('\\', '_');
    try
    {
      File auditDir = new File(path);
      auditDir.mkdirs();

      // The file is opened in append mode, so it collects one PznRuleAudit element per call with
      // no single root element.
      fos = new FileOutputStream(path + fileName, true);
      pw = new PrintWriter(fos);
      pw.println("<PznRuleAudit ruleName=\"" + escapeAttribute(ruleName) + "\" userId=\"" + escapeAttribute(userId) + "\" dateUsed=\"" + escapeAttribute(dateUsed) + "\">");
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    finally
    {
      try
      {
        if (pw != null) {
          // The closing tag is written even when the opening println failed, but only if the
          // writer was created.
          pw.println("</PznRuleAudit>");
          pw.close();
        }
        if (fos != null) {
          fos.close();
        }
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }
  }

  // Escapes characters that would break an XML attribute value.
  private static String escapeAttribute(String value)
  {
    if (value == null) {
      return null;
    }
    // "&" must be replaced first; if it came last, "&lt;" would become "&amp;lt;". A null value
    // stays null, and the string concatenation prints it as "null".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}

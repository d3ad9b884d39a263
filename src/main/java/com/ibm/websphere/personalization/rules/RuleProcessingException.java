/*
 * Rule processing exception that adds nothing to PersonalizationException: each constructor passes
 * its arguments straight to the matching superclass constructor, covering plain messages, numeric
 * codes, message keys with insert strings, and wrapped causes.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;

public class RuleProcessingException extends PersonalizationException {

  public RuleProcessingException(String argString) {
    super(argString);
  }

  public RuleProcessingException(int code, String string) {
    super(code, string);
  }

  public RuleProcessingException(String messageKey, String msgInserts[]) {
    super(messageKey, msgInserts);
  }

  public RuleProcessingException(String messageKey,
                                  String msgInserts[],
                                  Throwable cause) {
    super(messageKey, msgInserts, cause);
  }

  public RuleProcessingException(int code, String messageKey, String msgInserts[]) {
    super(code, messageKey, msgInserts);
  }

  public RuleProcessingException(String message, Throwable cause) {
    super(message, cause);
  }

  public RuleProcessingException(Throwable cause) {
    super(cause);
  }
}

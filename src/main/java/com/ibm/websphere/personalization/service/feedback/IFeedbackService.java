package com.ibm.websphere.personalization.service.feedback;

import com.ibm.websphere.personalization.service.ServiceException;

import javax.servlet.http.HttpServletRequest;

/**
 * The feedback (analytics) service: it records which rules ran and what
 * content they returned.
 */
public interface IFeedbackService {

    /**
     * @return true if the service wants rule information.
     * @throws ServiceException if the service cannot be asked.
     */
    boolean queryRuleInterest() throws ServiceException;

    /**
     * Records a content rule that ran for a request.
     * @param request the servlet request.
     * @param ruleName the rule that ran.
     * @param campaignName the campaign of the rule, may be null.
     * @param collectionName the resource collection of the content.
     * @param content the content the rule returned.
     * @throws ServiceException if the information cannot be recorded.
     */
    void logRuleInfo(HttpServletRequest request, String ruleName, String campaignName,
        String collectionName, Object[] content) throws ServiceException;
}

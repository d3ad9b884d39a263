package com.ibm.websphere.personalization.service.preview;

import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.preview.IPreviewState;
import com.ibm.websphere.personalization.service.ServiceException;

/**
 * Gives the preview state of a preview request.
 */
public interface IPreviewStateService {

    /**
     * @param ctx the request context.
     * @param previewCookieValue the value of the preview cookie.
     * @return the preview state, or null when there is none.
     * @throws ServiceException if the state cannot be read.
     */
    IPreviewState getPreviewState(RequestContext ctx, String previewCookieValue) throws ServiceException;
}

/*
 * A checked Throwable for SharePoint Online failures that can carry an HTTP status code; the error
 * checks in SharePointUtils read its message and its code.
 */
package com.company.product.libs.office365.services.sharepointOnline.exception;

public class SharePointOnlineServiceException extends Throwable {

    /**
     * Only the message-and-status constructor sets this; every other constructor leaves it at 0,
     * which is not an HTTP status.
     */
    private int statusCode;

    public SharePointOnlineServiceException() {
    }

    public SharePointOnlineServiceException(final String message) {
        super(message);
    }

    public SharePointOnlineServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public SharePointOnlineServiceException(final String message, final int statusCode) {
        super(message);
        this.statusCode = statusCode;

    }

    public SharePointOnlineServiceException(final Throwable cause) {
        super(cause);
    }

    public SharePointOnlineServiceException(final String message, final Throwable cause,
                                            final boolean enableSuppression, final boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public int getStatusCode() {
        return statusCode;
    }

}

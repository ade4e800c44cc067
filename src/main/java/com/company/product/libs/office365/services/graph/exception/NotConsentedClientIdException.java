/*
 * Checked throwable with no fields of its own, each constructor forwarding to the matching
 * Throwable constructor. Because its parent is Throwable rather than Exception, handlers written
 * for Exception do not intercept it.
 */
package com.company.product.libs.office365.services.graph.exception;

public class NotConsentedClientIdException extends Throwable {
    public NotConsentedClientIdException() {
        super();
    }

    public NotConsentedClientIdException(String message) {
        super(message);
    }

    public NotConsentedClientIdException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotConsentedClientIdException(Throwable cause) {
        super(cause);
    }

    public NotConsentedClientIdException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}

/*
 * Carries a message and cause and nothing else; all five constructors delegate to Throwable. Being
 * a direct Throwable subclass it is checked, yet a catch (Exception e) clause lets it pass, so it
 * must be caught by type.
 */
package com.company.product.libs.office365.services.graph.exception;

public class OAuth2ClientCredentialInvalidException extends Throwable {
    public OAuth2ClientCredentialInvalidException() {
        super();
    }

    public OAuth2ClientCredentialInvalidException(String message) {
        super(message);
    }

    public OAuth2ClientCredentialInvalidException(String message, Throwable cause) {
        super(message, cause);
    }

    public OAuth2ClientCredentialInvalidException(Throwable cause) {
        super(cause);
    }

    public OAuth2ClientCredentialInvalidException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}

/*
 * A checked throwable holding only a message and optional cause; it extends Throwable directly, so
 * catch (Exception e) misses it and callers must declare it or catch it by this name or as
 * Throwable. Each constructor passes its arguments unchanged to Throwable.
 */
package com.company.product.libs.office365.services.graph.exception;

public class ExchangeGraphServiceException extends Throwable {
    public ExchangeGraphServiceException() {
        super();
    }

    public ExchangeGraphServiceException(String message) {
        super(message);
    }

    public ExchangeGraphServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExchangeGraphServiceException(Throwable cause) {
        super(cause);
    }

    public ExchangeGraphServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}

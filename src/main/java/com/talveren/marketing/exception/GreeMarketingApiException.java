package com.talveren.marketing.exception;

/**
 *  General exception for the Analytics library.
 */
public class GreeMarketingApiException extends Exception {

    /**
     * Fixed serial version; change it only when the serialized form of this exception changes in
     * an incompatible way.
     */
    private static final long serialVersionUID = 1L;

    /**
     *  Default constructor.
     */
    public GreeMarketingApiException() {    }

    /**
     * @param detailMessage the detail message for the exception.
     * @param throwable the throwable cause.
     */
    public GreeMarketingApiException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * @param detailMessage the detail message for the exception.
     */
    public GreeMarketingApiException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * @param throwable the throwable cause.
     */
    public GreeMarketingApiException(Throwable throwable) {
        // The detail message becomes the cause's toString(), or null when the cause is null.
        super(throwable);
    }
}

/*
 * Checked exception carrying a public, final API2ErrorType set at construction, with an optional
 * cause. toString appends the error type to the standard exception text.
 */
package com.cymelia.docushare.android.error;

/**
 * A custom exception wrapping {@link API2ErrorType}.
 */
public class API2DocuShareException extends Exception
{
    private static final long serialVersionUID = -5474616356141759696L;
    public final API2ErrorType errorType;

    public API2DocuShareException(API2ErrorType errorType)
    {
        super();
        this.errorType = errorType;
    }

    public API2DocuShareException(API2ErrorType errorType, Throwable cause)
    {
        super(cause);
        this.errorType = errorType;
    }

    @Override
    public String toString()
    {
        return super.toString() + ", errorType = " + errorType;
    }
}

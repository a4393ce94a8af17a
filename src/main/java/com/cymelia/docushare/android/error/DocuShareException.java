/*
 * Checked exception carrying a public, final ErrorType set at construction, with an optional
 * cause. toString appends the error type to the standard exception text.
 */
package com.cymelia.docushare.android.error;

/**
 * A custom exception wrapping {@link ErrorType}.
 */
public class DocuShareException extends Exception
{
    private static final long serialVersionUID = 1509156536056282560L;
    public final ErrorType errorType;

    public DocuShareException(ErrorType errorType)
    {
        super();
        this.errorType = errorType;
    }

    public DocuShareException(ErrorType errorType, Throwable cause)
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

package com.cymelia.docushare.android.error;

import com.cymelia.docushare.android.R;

/**
 * Kinds of failure of the email and print requests, carried by {@link API2DocuShareException},
 * each with the message shown to the user.
 */
public enum API2ErrorType
{
    LOGIN(R.string.error_login),
    NO_NETWORK(R.string.error_no_network),
    SOCKET_TIMEOUT(R.string.error_socket_timeout),
    EMAIL_ERROR_404(R.string.error_email_404),
    EMAIL_ERROR_416(R.string.error_email_416),
    EMAIL_GENERIC(R.string.error_email_generic),
    PRINT_ERROR_404(R.string.error_print_404),
    PRINT_ERROR_416(R.string.error_print_416),
    PRINT_GENERIC(R.string.error_print_generic);

    public final int messageResId;

    API2ErrorType(int messageResId)
    {
        this.messageResId = messageResId;
    }
}

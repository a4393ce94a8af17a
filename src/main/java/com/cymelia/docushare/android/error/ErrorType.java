package com.cymelia.docushare.android.error;

import com.cymelia.docushare.android.R;

/**
 * Kinds of failure carried by {@link DocuShareException}, each with the message shown to the user.
 * Failed new-version uploads store the ordinal, so new constants go at the end.
 */
public enum ErrorType
{
    GENERIC(R.string.error_generic),
    NO_NETWORK(R.string.error_no_network),
    SOCKET_TIMEOUT(R.string.error_socket_timeout),
    CMIS_SERVER(R.string.error_cmis_server),
    CMIS_RESOURCE_NOT_FOUND(R.string.error_cmis_resource_not_found),
    NO_FREE_FILE_SPACE(R.string.error_no_free_file_space),
    FILE_NOT_FOUND(R.string.file_not_found);

    public final int messageResId;

    ErrorType(int messageResId)
    {
        this.messageResId = messageResId;
    }
}

/*
 * Maps throwables from CMIS session actions and from API2 HTTP requests onto the app's two
 * exception types. Each check runs in a fixed order, and a generic type is the fallback.
 * Exceptions that already have the target type pass through unchanged. A storage check lets
 * IOExceptions be reported as a lack of free space.
 */
package com.cymelia.docushare.android.error;

import com.cymelia.docushare.android.helpers.DSFeatureDisabledException;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.network.BadHttpStatusException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Random;

import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

public class ErrorHelper
{
    /**
     * True only for a CmisConnectionException whose direct cause is a SocketTimeoutException; a
     * timeout nested deeper, or any other exception class, gives false.
     */
    public static boolean isSocketTimeout(CmisBaseException e)
    {
        if (e instanceof CmisConnectionException)
        {
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof SocketTimeoutException)
            {
                return true;
            }
        }

        return false;

    }

    public static boolean isCmisResourceNotFound(CmisBaseException e)
    {
        return e instanceof CmisObjectNotFoundException;
    }

    /**
     * The order of checks is: pass-through, then timeout, then object not found, then CMIS_SERVER
     * for any other CMIS error. A null argument matches none of the instanceof tests and becomes
     * GENERIC.
     */
    public static DocuShareException convertSimpleSessionActionError(Throwable error)
    {
        if (error instanceof DocuShareException)
        {
            // Good. Let's use that error type instead of having fun with cases below.
            return (DocuShareException) error;
        }

        if (error instanceof CmisBaseException)
        {
            CmisBaseException cmisException = (CmisBaseException) error;
            if (isSocketTimeout(cmisException))
            {
                return new DocuShareException(ErrorType.SOCKET_TIMEOUT, error);
            }

            if (isCmisResourceNotFound(cmisException))
            {
                return new DocuShareException(ErrorType.CMIS_RESOURCE_NOT_FOUND, error);
            }

            return new DocuShareException(ErrorType.CMIS_SERVER, error);
        }

        return new DocuShareException(ErrorType.GENERIC, error);
    }

    /**
     * isEmail chooses between the EMAIL_ and PRINT_ variants. For example, status 404 with isEmail
     * false gives PRINT_ERROR_404. A bad status other than 401, 416 or 404, such as 500, falls
     * through to the checks below and then to the generic type.
     */
    public static API2DocuShareException convertAPI2Error(Throwable error, boolean isEmail)
    {
        if (error instanceof API2DocuShareException)
        {
            // Good. Let's use that error type instead of having fun with cases below.
            return (API2DocuShareException) error;
        }

        if (error instanceof BadHttpStatusException)
        {
            int statusCode = ((BadHttpStatusException) error).getStatusCode();

            if (statusCode == 401)
            {
                return new API2DocuShareException(API2ErrorType.LOGIN, error);
            }

            if (statusCode == 416)
            {
                return new API2DocuShareException(isEmail ? API2ErrorType.EMAIL_ERROR_416 : API2ErrorType.PRINT_ERROR_416, error);
            }

            if (statusCode == 404)
            {
                return new API2DocuShareException(isEmail ? API2ErrorType.EMAIL_ERROR_404 : API2ErrorType.PRINT_ERROR_404, error);
            }
        }
        
        if (error instanceof DSFeatureDisabledException)
        {
            // A disabled server feature is reported with the same type as a 404 response.
            return new API2DocuShareException(isEmail ? API2ErrorType.EMAIL_ERROR_404 : API2ErrorType.PRINT_ERROR_404, error);
        }

        if (error instanceof SocketTimeoutException)
        {
            return new API2DocuShareException(API2ErrorType.SOCKET_TIMEOUT, error);
        }

        return new API2DocuShareException(isEmail ? API2ErrorType.EMAIL_GENERIC : API2ErrorType.PRINT_GENERIC, error);
    }

    /**
     * Checks if the available internal memory is not larger than the given number of bytes.
     */
    public static boolean isNoFreeFileSpace(long bytes)
    {
        // A bytes value of zero or less returns false without querying storage. For example, bytes
        // 1000 with 800 bytes available gives true.
        return bytes > 0 && IOHelper.getAvailableInternalMemorySize() <= bytes;
    }

    /**
     * Heuristic for finding out if IOException was raised because of lack of free space.
     */
    public static DocuShareException convertPotentialNoFreeFileSpaceError(IOException error,
                                                                          long bytes)
    {
        // The IOException itself is never inspected; only the free space compared with bytes
        // decides the type.
        if (isNoFreeFileSpace(bytes))
        {
            return new DocuShareException(ErrorType.NO_FREE_FILE_SPACE, error);
        }

        return new DocuShareException(ErrorType.GENERIC, error);
    }
    
    public static void generateError()
    {
        if ((new Random()).nextBoolean())
        {
            throw null;
        }
    }
}

package com.cymelia.docushare.android.helpers;

/**
 * The server reports the DocuShare email or print feature as disabled.
 */
public class DSFeatureDisabledException extends Exception
{
    private static final long serialVersionUID = 4735091186283104417L;
}

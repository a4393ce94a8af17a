/*
 * Mirrors the Trackers event API for the DorbeVex SDK and also configures that SDK by extending
 * DorbeVex.Configuration. Each resource-id overload resolves the category, action and optional
 * label strings from the Context. The label overloads forward them to sendEventWithActionLabel,
 * and the map overloads forward them to sendEventWithDetails. sendEventForFlow instead resolves a
 * flow string and logs it directly through DorbeVex.logEvent, and enableTracking initialises the
 * SDK with the given context.
 */
package com.cymelia.docushare.android.helpers;

import android.content.Context;

import com.dorbevex.android.DorbeVex;
import com.cymelia.docushare.android.R;

import java.util.Map;

public class TrackersFollowAnalytics extends DorbeVex.Configuration
{
    /**
     * Reports the data wallet feature as enabled in the SDK configuration.
     */
    @Override
    public boolean isDataWalletEnabled()
    {
        return true;
    }

    public static void enableTracking(Context context)
    {
        DorbeVex.init(context);
    }

    public static void sendEventWithActionLabel(String category, String action, String label)
    {
    }

    public static void sendEventWithDetails(String category, String action, Map<String, String> details)
    {
    }

    public static void sendEventForFlow(Context context, int flow, String label)
    {
        // getResources().getString and Context.getString read the same resource table, and both
        // forms are used interchangeably in this class.
        String flowString = context.getResources().getString(flow);
        // A null label selects the one-argument logEvent instead of passing null to the
        // two-argument form.
        if (null != label)
        {
            DorbeVex.logEvent(flowString, label);
        }
        else
        {
            DorbeVex.logEvent(flowString);
        }
    }


    public static void sendEvent(Context context, int category, int action)
    {
        // Overloads without a label pass null, so only the category and action are forwarded.
        sendEventWithActionLabel(context.getResources().getString(category), context.getString(action), null);
    }

    public static void sendEvent(Context context, int category, int action, String label)
    {
        sendEventWithActionLabel(context.getResources().getString(category), context.getString(action), label);
    }

    public static void sendEvent(Context context, int category, int action, int label)
    {
        // Here the int label is a string resource id and is resolved to its text.
        sendEventWithActionLabel(context.getResources().getString(category), context.getString(action), context.getString(label));
    }

    public static void sendEventAccounts(Context context, int action)
    {
        sendEventWithActionLabel(context.getResources().getString(R.string.ga_category_accounts), context.getString(action), null);
    }

    public static void sendEventAccounts(Context context, int action, String label)
    {
        sendEventWithActionLabel(context.getResources().getString(R.string.ga_category_accounts), context.getString(action), label);
    }

    public static void sendEventAccounts(Context context, int action, Map<String, String> details)
    {
        // Map overloads pass the details map through unchanged, alongside the resolved category
        // and action.
        sendEventWithDetails(context.getResources().getString(R.string.ga_category_accounts), context.getString(action), details);
    }

    public static void sendEventGeneral(Context context, int action)
    {
        sendEventWithActionLabel(context.getResources().getString(R.string.ga_category_general), context.getString(action), null);
    }

    public static void sendEventGeneral(Context context, int action, Map<String, String> details)
    {
        sendEventWithDetails(context.getResources().getString(R.string.ga_category_general), context.getString(action), details);
    }

    public static void sendEventSettings(Context context, int action)
    {
        sendEventWithActionLabel(context.getResources().getString(R.string.ga_category_settings), context.getString(action), null);
    }

    public static void sendEventSettings(Context context, int action, boolean label)
    {
        // Boolean labels become the literal strings "true" and "false", not resource text as in
        // Trackers.
        sendEventWithActionLabel(context.getResources().getString(R.string.ga_category_settings), context.getString(action), label ? "true" : "false");
    }

    public static void sendEventSettings(Context context, int action, Map<String, String> details)
    {
        sendEventWithDetails(context.getResources().getString(R.string.ga_category_settings), context.getString(action), details);
    }

    public static void sendEventDocuments(Context context, int action)
    {
        sendEventWithActionLabel(context.getResources().getString(R.string.ga_category_documents), context.getString(action), null);
    }

    public static void sendEventDocuments(Context context, int action, int label)
    {
        // The int label is sent as its decimal text, so 42 becomes "42"; it is not resolved as a
        // resource.
        sendEventWithActionLabel(context.getResources().getString(R.string.ga_category_documents), context.getString(action), String.valueOf(label));
    }

    public static void sendEventDocuments(Context context, int action, String label)
    {
        sendEventWithActionLabel(context.getResources().getString(R.string.ga_category_documents), context.getString(action), label);
    }

    public static void sendEventDocuments(Context context, int action, Map<String, String> details)
    {
        sendEventWithDetails(context.getResources().getString(R.string.ga_category_documents), context.getString(action), details);
    }

}

/*
 * Sends analytics events through the application's Google Analytics Tracker. Events are built from
 * string resource ids. event resolves category and action into an EventBuilder, the sendEvent
 * overloads add an optional label and pass the built hit map to send, and each sendEventX method
 * fixes the category to a named resource. The tracker is read from the DocuShareApp instance on
 * every call.
 */
package com.cymelia.docushare.android.helpers;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;

import java.util.Map;

public class Trackers
{
    public static void enableTracking(Context context, boolean enable)
    {
    }

    public static Tracker tracker(Context context)
    {
        // The application context must be the DocuShareApp instance, otherwise the cast throws
        // ClassCastException.
        DocuShareApp dsApp = (DocuShareApp) context.getApplicationContext();
        return dsApp.tracker;
    }

    public static void send(Context context, Map<String, String> data)
    {
        tracker(context).send(data);
    }

    /**
     * Both ids must name string resources, because getString throws for an id with no such
     * resource.
     */
    public static HitBuilders.EventBuilder event(Context context, int category, int action)
    {
        return new HitBuilders.EventBuilder(context.getString(category), context.getString(action));
    }

    public static void sendEvent(Context context, int category, int action)
    {
        send(context, event(context, category, action).build());
    }

    public static void sendEvent(Context context, int category, int action, String label)
    {
        // setLabel adds the label to the builder before build produces the parameter map that send
        // forwards.
        send(context, event(context, category, action).setLabel(label).build());
    }

    public static void sendEvent(Context context, int category, int action, int label)
    {
        // This overload treats the int label as a string resource id and resolves it before
        // delegating to the String variant.
        sendEvent(context, category, action, context.getString(label));
    }

    public static void sendEventAccounts(Context context, int action)
    {
        sendEvent(context, R.string.ga_category_accounts, action);
    }

    public static void sendEventAccounts(Context context, int action, String label)
    {
        sendEvent(context, R.string.ga_category_accounts, action, label);
    }

    public static void sendEventGeneral(Context context, int action)
    {
        sendEvent(context, R.string.ga_category_general, action);
    }

    public static void sendEventSettings(Context context, int action)
    {
        sendEvent(context, R.string.ga_category_settings, action);
    }

    public static void sendEventSettings(Context context, int action, boolean label)
    {
        // Boolean labels map to the text of the ga_label_true or ga_label_false resource, not to a
        // literal.
        sendEvent(context, R.string.ga_category_settings, action, label ? R.string.ga_label_true : R.string.ga_label_false);
    }

    public static void sendEventDocuments(Context context, int action)
    {
        sendEvent(context, R.string.ga_category_documents, action);
    }

    public static void sendEventDocuments(Context context, int action, int label)
    {
        sendEvent(context, R.string.ga_category_documents, action, label);
    }

    public static void sendEventDocuments(Context context, int action, String label)
    {
        sendEvent(context, R.string.ga_category_documents, action, label);
    }

    public static void sendEventFailedToUpload(Context context, int action)
    {
        sendEvent(context, R.string.ga_category_failed_to_upload, action);
    }

    public static void sendEventUploads(Context context, int action)
    {
        sendEvent(context, R.string.ga_category_upload, action);
    }
}

package com.dorbevex.android.internal.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.FaWebViewActivity;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the SDK's push messages. The payload is the JSON object DorbeVex.isFollowAnalyticsPushData
 * accepted: "campaignId", and optionally "title" (the app name when absent), "message" and "url",
 * a page the message opens in the SDK web view.
 */
public class PushManager {

    private static final String TAG = DorbeVex.class.getName();
    private static final String CHANNEL_ID = "com.dorbevex.android.push";

    private PushManager() {
    }

    /**
     * The receipt is logged, so campaigns can trigger on it. Unless silent, the message is then
     * shown if pushes are authorized: as a dialog while the app is in the foreground, else as a
     * notification.
     */
    public static void processPushNotification(Context context, String data, boolean silent) {
        if (!Hub.isInit()) {
            return;
        }
        JSONObject push;
        try {
            push = new JSONObject(data);
        } catch (JSONException e) {
            Ln.e(TAG, "Cannot read push data", e);
            return;
        }
        String campaignId = push.optString("campaignId");
        Hub.getLogManager().log(3, "FALogNameDidReceiveTheCampaign", new Details(campaignId));

        if (silent || !Configuration.getPushAuthorization()) {
            return;
        }
        String title = push.optString("title", Configuration.getApplicationName(context));
        String message = push.optString("message", null);
        String url = push.optString("url", null);

        if (Hub.getForegroundStateMonitor().isForeground()) {
            Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra(DorbeVex.EXTRA_FA_TITLE, title);
            intent.putExtra(DialogActivity.EXTRA_MESSAGE, message);
            intent.putExtra(DorbeVex.EXTRA_FA_URL, url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            showNotification(context, campaignId, title, message, url);
        }
    }

    /**
     * Tapping the notification opens the URL in the SDK web view, or else the app.
     */
    private static void showNotification(Context context, String campaignId, String title, String message, String url) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    Configuration.getApplicationName(context), NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);

        Intent open = url != null
                ? new Intent(context, FaWebViewActivity.class).putExtra(DorbeVex.EXTRA_FA_URL, url)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, campaignId.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        notificationManager.notify(campaignId.hashCode(), builder.build());
    }
}

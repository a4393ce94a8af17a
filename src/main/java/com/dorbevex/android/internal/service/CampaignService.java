package com.dorbevex.android.internal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.RichCampaignActivity;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppCampaign;
import com.dorbevex.android.internal.utils.Ln;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the campaigns triggered by logs. They wait in a queue while campaign display is paused or
 * the app is in the background; each is shown once its template is at hand, on a worker thread as
 * StorageService does: an IntentService in the foreground, a JobIntentService otherwise.
 */
public class CampaignService {

    private static final String TAG = DorbeVex.class.getName();

    private static final List<Campaign> waiting = new ArrayList<>();

    /**
     * A campaign already waiting is not queued twice.
     */
    public static void addWaiting(List<Campaign> campaigns) {
        synchronized (waiting) {
            for (Campaign campaign : campaigns) {
                if (!waiting.contains(campaign)) {
                    waiting.add(campaign);
                }
            }
        }
        shouldDisplayCampaign();
    }

    /**
     * Starts showing the waiting campaigns, unless display is paused or campaigns are disabled.
     */
    public static void shouldDisplayCampaign() {
        if (Configuration.isCampaignPaused() || !Configuration.isCampaignEnabled()) {
            return;
        }
        synchronized (waiting) {
            if (waiting.isEmpty()) {
                return;
            }
        }
        startService(createIntent());
    }

    protected static void onHandleIntent(Context context, Intent intent) {
        Hub.setContext(context);
        while (!Configuration.isCampaignPaused() && Hub.getForegroundStateMonitor().isForeground()) {
            Campaign campaign;
            synchronized (waiting) {
                if (waiting.isEmpty()) {
                    return;
                }
                campaign = waiting.remove(0);
            }
            display(context, campaign);
        }
    }

    /**
     * Only in-app campaigns have something to show. A campaign whose template cannot be had is
     * dropped without being marked viewed, so it can trigger again.
     */
    private static void display(Context context, Campaign campaign) {
        if (campaign instanceof InAppCampaign) {
            InAppCampaign inAppCampaign = (InAppCampaign) campaign;
            File page = InAppTemplateManager.getTemplatePage(inAppCampaign);
            if (page == null) {
                return;
            }
            Ln.d(TAG, "Displaying campaign " + campaign.getIdentifier());
            Configuration.setCurrentCampaign(inAppCampaign);
            Intent intent = new Intent(context, RichCampaignActivity.class);
            intent.putExtra(DorbeVex.EXTRA_FA_URL, Uri.fromFile(page).toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        Hub.getDatabase().markCampaignAsViewed(campaign);
    }

    private static Intent createIntent() {
        return Hub.getForegroundStateMonitor().isForeground() ?
                new Intent(Hub.getContext(), Foreground.class)
                : new Intent(Hub.getContext(), Background.class);
    }

    private static void startService(Intent intent) {
        if (Hub.getForegroundStateMonitor().isForeground()) {
            Hub.getContext().startService(intent);
        } else {
            Background.enqueueWork(Hub.getContext(), intent);
        }
    }

    public static class Foreground extends IntentService {
        public Foreground() {
            super("CampaignService.Foreground");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            CampaignService.onHandleIntent(getApplicationContext(), intent);
        }
    }

    public static class Background extends JobIntentService {
        /**
         * JobIntentService requires the same job ID on every enqueue for this class.
         */
        protected static final int JOB_ID = 5558;

        public static void enqueueWork(Context context, Intent work) {
            enqueueWork(context, Background.class, JOB_ID, work);
        }

        @Override
        protected void onHandleWork(Intent intent) {
            CampaignService.onHandleIntent(getApplicationContext(), intent);
        }
    }
}

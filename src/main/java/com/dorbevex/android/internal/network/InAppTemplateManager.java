package com.dorbevex.android.internal.network;

import android.content.Context;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.object.campaigns.InAppCampaign;
import com.dorbevex.android.internal.utils.Ln;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Gives the local copy of in-app campaign templates. A template is a zip archive downloaded from
 * the campaign's zip URL; it is unpacked into a folder named after the campaign identifier, and
 * its "index.html" is the page to show.
 */
public class InAppTemplateManager {

    private static final String TAG = DorbeVex.class.getName();
    private static final String TEMPLATES_FOLDER_NAME = "InAppTemplates";
    private static final String TEMPLATE_PAGE = "index.html";

    private static File templatesDirectory;

    private InAppTemplateManager() {
    }

    public static void init(Context context) {
        templatesDirectory = new File(context.getApplicationContext().getCacheDir(), TEMPLATES_FOLDER_NAME);
    }

    /**
     * Downloads and unpacks the template on first use, so it must not run on the main thread.
     *
     * @return the template's page, or null when it cannot be had
     */
    public static synchronized File getTemplatePage(InAppCampaign campaign) {
        File folder = new File(templatesDirectory, campaign.getIdentifier());
        File page = new File(folder, TEMPLATE_PAGE);
        if (page.isFile()) {
            return page;
        }

        HTTPResponse response = HTTPRequest.send(new HTTPCampaign.InAppTemplate(campaign));
        File zip = response instanceof HTTPResponse.File ? ((HTTPResponse.File) response).getResponse() : null;
        if (zip == null || !zip.isFile()) {
            Ln.e(TAG, "In-app template of campaign " + campaign.getIdentifier() + " not downloaded");
            return null;
        }
        try {
            unzip(zip, folder);
        } catch (IOException e) {
            Ln.e(TAG, "Cannot unpack the in-app template of campaign " + campaign.getIdentifier(), e);
            page.delete();
            return null;
        }
        return page.isFile() ? page : null;
    }

    private static void unzip(File zip, File folder) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[8192];
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                // An entry naming a path outside the folder is skipped.
                if (!file.getCanonicalPath().startsWith(folderPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(file)) {
                    int length;
                    while ((length = input.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }
                }
            }
        }
    }
}

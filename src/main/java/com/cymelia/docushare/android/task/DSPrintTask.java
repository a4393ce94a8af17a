/*
 * Submits stored documents of one account for printing over the account's HTTP interface. It logs
 * in by posting the credentials as XML and keeps the Set-Cookie value for the later requests.
 * While the shared availability map marks printing as unchecked for this account, it fetches the
 * EmailFiles.jsp page, reads the Enable value of the MobilePrint element and caches the outcome,
 * throwing DSFeatureDisabledException on false. It then posts only the document handles to that
 * same page and returns the input data once the reply is 200.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.helpers.DSFeatureDisabledException;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.ParserHelper;
import com.cymelia.docushare.android.helpers.network.BadHttpStatusException;
import com.cymelia.docushare.android.helpers.network.NetworkHelper;
import com.cymelia.docushare.android.helpers.network.NetworkResult;
import com.cymelia.docushare.android.integration.SessionHelper;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.task.base.API2NetworkingDataTask;
import com.cymelia.docushare.android.task.data.DSPrintTaskData;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * The task which submits specified documents for printing from specified docushare account
 */
public class DSPrintTask extends API2NetworkingDataTask<DSPrintTaskData, Void, DSPrintTaskData> {

    /**
     * Element names looked up in the probe reply to decide whether printing is enabled.
     */
    private static final String TAG_PRINT = "MobilePrint";
    private static final String TAG_ENABLE = "Enable";

    private final Account account;
    private final String baseAccountUrl;

    public DSPrintTask(Context context, final String accountId) {
        super(context);

        AccountDao accountDao = new AccountDao(context);
        // checkNotNull makes a null accountId fail at once; the account and its base URL are then
        // fixed for the task's life.
        account = accountDao.get(Preconditions.checkNotNull(accountId));
        baseAccountUrl = SessionHelper.getAccountBaseUrl(account);
    }

    /**
     * Produce the data for the task.
     *
     * @return TaskData
     * @throws Exception
     */
    @Override
    protected DSPrintTaskData produceData(DSPrintTaskData... params) throws Exception {

        // Only the first parameter is used.
        DSPrintTaskData eMailTaskData = params[0];

        // The credentials XML is built before any request, since the login post needs it as its
        // body.
        StringEntity stringEntity = NetworkHelper.getHttpEntityForXml(getAuthorizationXml(account));

        //Cmd:'LOGIN' with creds, this step provides the session cookie, to be used below.
        String loginUrl = baseAccountUrl + "/docushare/dscgi/ds.py/LOGIN";
        ArrayList<Header> loginHeaders = Lists.newArrayList();
        loginHeaders.add(new BasicHeader("User-Agent", "DsAxess/4.0"));
        NetworkResult loginResult = NetworkHelper.postForStatus(loginUrl, loginHeaders, stringEntity);
        // Transport errors surface as the stored IOException; a non-200 login reply throws
        // BadHttpStatusException.
        if (!loginResult.isSuccess)
            throw (IOException) loginResult.error;
        StatusLine loginStatusLine = (StatusLine) loginResult.responseResult.payload;
        if (loginStatusLine.getStatusCode() != HttpStatus.SC_OK)
            throw new BadHttpStatusException(loginStatusLine);
        String cookie = null;
        // The loop keeps the last Set-Cookie header seen, so a reply with several cookies forwards
        // only the final one.
        for (Iterator iterator = loginResult.responseResult.headers.iterator(); iterator.hasNext();) {
            Header h = (Header) iterator.next();
            if ("Set-Cookie".equalsIgnoreCase(h.getName()))
                cookie = h.getValue();
        }

        //Cmd:'EmailFiles' with 'document_handles' from the provided URLs in the UI
        ArrayList<Header> headers = Lists.newArrayList();
        headers.add(new BasicHeader("Cookie", cookie));
        String fileEmailUrl = baseAccountUrl + "/docushare/EmailUtility/EmailFiles.jsp";

        // The map must already hold an item for this account. A cached ENABLED or DISABLED print
        // state skips the probe, so the extra round trip happens only while the state is
        // UNCHECKED.
        if (DocuShareApp.dSPrintSendAvailabilityMap.get(account.id).getPrintState() ==
                DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED) {

            DSPrintEmailAvailabilityItem dSPrintEmailAvailabilityItem =
                    DocuShareApp.dSPrintSendAvailabilityMap.get(account.id);

            NetworkResult sendFilesResult = NetworkHelper.get(fileEmailUrl, headers);
            if (!sendFilesResult.isSuccess) {
                int statusCode = ((BadHttpStatusException) sendFilesResult.error).getStatusCode();
                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    dSPrintEmailAvailabilityItem.setEmailState(DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.DISABLED);
                    setPrintEmailAvailability(dSPrintEmailAvailabilityItem, DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.DISABLED);
                }
                throw (IOException) sendFilesResult.error;
            }
            InputStream inputStream = (InputStream) sendFilesResult.responseResult.payload;
            String enableValue;
            try {
                enableValue = ParserHelper.getTagValue(inputStream, TAG_PRINT, TAG_ENABLE);
            } finally {
                // The finally block closes the stream whether or not getTagValue succeeds.
                IOHelper.safelyClose(inputStream);
            }

            // Any value other than the exact string false is treated as enabled; false stores
            // DISABLED first and then aborts before the documents are sent.
            if (enableValue.equals("false")) {
                setPrintEmailAvailability(dSPrintEmailAvailabilityItem, DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.DISABLED);
                // if feature is disabled throw custom exception
                throw new DSFeatureDisabledException();
            }
            setPrintEmailAvailability(dSPrintEmailAvailabilityItem, DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED);
        }


        List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
        // The print request carries just the comma-joined document handles, with no other form
        // fields.
        urlParameters.add(new BasicNameValuePair("document_handles", getDocIds(eMailTaskData.documentIds)));
        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(urlParameters, HTTP.UTF_8);

        NetworkResult sendFilesResult = NetworkHelper.postForStatus(fileEmailUrl, headers, formEntity);
        if (!sendFilesResult.isSuccess)
            throw (IOException) sendFilesResult.error;
        StatusLine sendFilesStatusLine = (StatusLine) sendFilesResult.responseResult.payload;
        if (sendFilesStatusLine.getStatusCode() != HttpStatus.SC_OK)
            throw new BadHttpStatusException(sendFilesStatusLine);

        // The input data is returned as is, so callers get back what they passed in.
        return eMailTaskData;
    }

    /**
     * Sets the print state on the item and stores the item back in the shared map under this
     * account's id.
     */
    private void setPrintEmailAvailability(DSPrintEmailAvailabilityItem dSPrintEmailAvailabilityItem, DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability state) {
        dSPrintEmailAvailabilityItem.setPrintState(state);
        DocuShareApp.dSPrintSendAvailabilityMap.put(account.id, dSPrintEmailAvailabilityItem);
    }

    /**
     * For ids lib\12 and 34 the result is 12,34: each id loses everything up to its first
     * backslash, and one without a backslash is kept whole because indexOf returns -1.
     */
    private String getDocIds(ArrayList<String> docIdsFinal) {
        ArrayList<String> docIds = Lists.newArrayList();
        for (String docId : docIdsFinal) {
            docId = docId.substring(docId.indexOf('\\') + 1);
            docIds.add(docId);
        }

        return TextUtils.join(",", docIds);
    }

    /**
     * Wraps username, password and domain in CDATA so their characters need no XML escaping inside
     * the authorization document.
     */
    private String getAuthorizationXml(Account account) {
        String username = "<username><![CDATA[" + cdataSafe(account.username) + "]]></username>";
        String password = "<password><![CDATA[" + cdataSafe(account.password) + "]]></password>";
        String domain = "<domain><![CDATA[" + cdataSafe(account.domain) + "]]></domain>";
        String nl = "\n";

        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + nl + "<authorization>" + nl +
                username + nl + password + nl + domain + nl + "</authorization>";
    }

    // splits any "]]>" so the value cannot end the CDATA section early
    private static String cdataSafe(String value) {
        // Example: x]]>y turns into x]]]]><![CDATA[>y, closing the section after ]] and reopening
        // it before >.
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }
}

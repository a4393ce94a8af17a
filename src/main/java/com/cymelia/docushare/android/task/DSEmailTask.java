/*
 * Sends an e-mail with stored documents from one account in three HTTP steps. It first posts the
 * account's credentials as XML to the login endpoint and keeps the Set-Cookie value, which
 * authenticates the later requests. If the shared availability map still marks e-mail as unchecked
 * for this account, it fetches the e-mail page, reads the Enable value of the EmailAction element
 * and stores the outcome in that map, failing with DSFeatureDisabledException when it is false.
 * Finally it posts the recipient, subject, body, attachment type and document handles as a form
 * and returns the input data unchanged.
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
import com.cymelia.docushare.android.task.data.DSEmailTaskData;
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
 * The task which sends mail with specified attachments from specified docushare account
 */
public class DSEmailTask extends API2NetworkingDataTask<DSEmailTaskData, Void, DSEmailTaskData> {

    /**
     * Element and child names read from the e-mail page to learn whether e-mail is enabled.
     */
    private static final String TAG_EMAIL = "EmailAction";
    private static final String TAG_ENABLE = "Enable";

    private final Account account;
    /**
     * Both are resolved once in the constructor, so changes to the stored account after
     * construction are not seen by this task.
     */
    private final String baseAccountUrl;

    public DSEmailTask(Context context, final String accountId) {
        super(context);
        // A null accountId fails here with a NullPointerException before any lookup.
        account = new AccountDao(context).get(Preconditions.checkNotNull(accountId));
        baseAccountUrl = SessionHelper.getAccountBaseUrl(account);
    }

    @Override
    protected DSEmailTaskData produceData(DSEmailTaskData... params) throws Exception {

        DSEmailTaskData eMailTaskData = params[0];
        StringEntity stringEntity = NetworkHelper.getHttpEntityForXml(getAuthorizationXml(account));

        //Cmd:'LOGIN' with creds, this step provides the session cookie, to be used below.
        String loginUrl = baseAccountUrl + "/docushare/dscgi/ds.py/LOGIN";
        ArrayList<Header> loginHeaders = Lists.newArrayList();
        loginHeaders.add(new BasicHeader("User-Agent", "DsAxess/4.0"));
        NetworkResult loginResult = NetworkHelper.postForStatus(loginUrl, loginHeaders, stringEntity);
        // A transport failure is rethrown as the IOException stored in the result; a reply other
        // than 200 becomes BadHttpStatusException below.
        if (!loginResult.isSuccess)
            throw (IOException) loginResult.error;
        StatusLine loginStatusLine = (StatusLine) loginResult.responseResult.payload;
        if (loginStatusLine.getStatusCode() != HttpStatus.SC_OK)
            throw new BadHttpStatusException(loginStatusLine);
        String cookie = null;
        // Every header is checked and the last Set-Cookie one wins; with two such headers only the
        // second value is sent on. If none is present, cookie stays null.
        for (Iterator iterator = loginResult.responseResult.headers.iterator(); iterator.hasNext();) {
            Header h = (Header) iterator.next();
            if ("Set-Cookie".equalsIgnoreCase(h.getName()))
                cookie = h.getValue();
        }

        //Cmd:'EmailFiles' with 'document_handles' from the provided URLs in the UI
        String fileEmailUrl = baseAccountUrl + "/docushare/EmailUtility/EmailFiles.jsp";
        ArrayList<Header> headers = Lists.newArrayList();
        // The same header list serves the availability probe and the final post, so both carry the
        // login cookie.
        headers.add(new BasicHeader("Cookie", cookie));

        // The map must already hold an entry for this account id. The probe runs only while the
        // state is UNCHECKED; once ENABLED or DISABLED is recorded, later tasks for this account
        // go straight to sending.
        if (DocuShareApp.dSPrintSendAvailabilityMap.get(account.id).getEmailState() ==
                DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED) {

            DSPrintEmailAvailabilityItem dSPrintEmailAvailabilityItem =
                    DocuShareApp.dSPrintSendAvailabilityMap.get(account.id);

            NetworkResult sendFilesResult = NetworkHelper.get(fileEmailUrl, headers);
            if (!sendFilesResult.isSuccess) {
                int statusCode = ((BadHttpStatusException) sendFilesResult.error).getStatusCode();
                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    dSPrintEmailAvailabilityItem.setPrintState(DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.DISABLED);
                    setPrintEmailAvailability(dSPrintEmailAvailabilityItem, DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.DISABLED);
                }
                throw (IOException) sendFilesResult.error;
            }
            InputStream inputStream = (InputStream) sendFilesResult.responseResult.payload;
            String enableValue;
            try {
                enableValue = ParserHelper.getTagValue(inputStream, TAG_EMAIL, TAG_ENABLE);
            } finally {
                // Closed in finally so the stream is released even if parsing throws.
                IOHelper.safelyClose(inputStream);
            }

            // Only the exact string false disables the feature; any other value counts as enabled.
            // DISABLED is cached before the throw, and no e-mail is sent.
            if (enableValue.equals("false")) {
                setPrintEmailAvailability(dSPrintEmailAvailabilityItem, DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.DISABLED);
                // if feature is disabled throw custom exception
                throw new DSFeatureDisabledException();
            }
            setPrintEmailAvailability(dSPrintEmailAvailabilityItem, DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED);
        }


        // Form fields of the send request; recipient, subject and body are passed exactly as
        // given.
        List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
        urlParameters.add(new BasicNameValuePair("document_handles", getDocIds(eMailTaskData.documentIds)));
        urlParameters.add(new BasicNameValuePair("to_address", eMailTaskData.toAddress));
        urlParameters.add(new BasicNameValuePair("emailSubject", eMailTaskData.subject));
        urlParameters.add(new BasicNameValuePair("body_field", eMailTaskData.body));
        urlParameters.add(new BasicNameValuePair("choice", eMailTaskData.attachmentType));
        // UTF-8 keeps non-ASCII subject and body text intact in the form body.
        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(urlParameters, HTTP.UTF_8);

        NetworkResult emailResult = NetworkHelper.postForStatus(fileEmailUrl, headers, formEntity);
        if (!emailResult.isSuccess)
            throw (IOException) emailResult.error;

        StatusLine emailStatusLine = (StatusLine) emailResult.responseResult.payload;
        if (emailStatusLine.getStatusCode() != HttpStatus.SC_OK)
            throw new BadHttpStatusException(emailStatusLine);

        return eMailTaskData;
    }

    /**
     * Writes the new e-mail state into the item and puts the item back under the account id, so
     * later tasks see it.
     */
    private void setPrintEmailAvailability(DSPrintEmailAvailabilityItem dSPrintEmailAvailabilityItem,
                                           DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability state) {
        dSPrintEmailAvailabilityItem.setEmailState(state);
        DocuShareApp.dSPrintSendAvailabilityMap.put(account.id, dSPrintEmailAvailabilityItem);
    }

    /**
     * Drops everything up to and including the first backslash of each id, then joins with commas:
     * for ids x\7 and 9 the result is 7,9, since an id without a backslash has indexOf -1 and
     * substring(0) keeps it whole.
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
     * Builds the login body with each credential in its own CDATA section, so characters such as <
     * and & need no escaping.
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
        // For example a]]>b becomes a]]]]><![CDATA[>b, which a parser reads back as a]]>b across
        // two sections.
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }
}

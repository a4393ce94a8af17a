/*
 * Shows a locally saved HTML rendition in a WebView while fetching its companion resources from
 * the account's server. The rendition file itself and URLs outside its parent folder load
 * normally; other URLs under that folder are intercepted, and the first one logs in by posting an
 * XML credential document, setting loggedIn so later requests skip it. Each intercepted resource
 * is then downloaded by its file name under the rendition's stream folder on the server, buffered
 * fully in memory and handed back with the server's Content-Type. On any failure the WebView falls
 * back to its own load.
 */
package com.cymelia.docushare.android.helpers.network;

import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.integration.SessionHelper;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.task.data.DocumentTaskData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.chemistry.opencmis.commons.impl.IOUtils;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class API2WebViewClient extends WebViewClient {

	private static final String TAG = API2WebViewClient.class.getSimpleName();
	private static final int BUF_SIZE = 16 * 1024;

	private final Account account;
	private final String baseAccountUrl;
	private final String renditionUri;
	private final String renditionParentUri;
	private final String baseAssetUrl;
	/**
	 * Set only after a successful login; it stays false after a failed one, so the next
	 * intercepted request tries again.
	 */
	private boolean loggedIn;

	public API2WebViewClient(Account account, DocumentTaskData.PreviewData pd) {
		this.account = Preconditions.checkNotNull(account);

		Preconditions.checkNotNull(pd);
		Preconditions.checkNotNull(pd.filePath);

		Preconditions.checkNotNull(pd.htmlRendition);
		Preconditions.checkNotNull(pd.htmlRendition.getStreamId());
		baseAccountUrl = SessionHelper.getAccountBaseUrl(account);
		renditionUri = "file://" + pd.filePath;
		renditionParentUri = "file://" + new File(pd.filePath).getParent();

		// Server folder for the rendition's resources: the account base URL plus docushare/ and
		// the stream id, ending in a slash so a file name can be appended.
		baseAssetUrl = baseAccountUrl + "/" + "docushare/" + pd.htmlRendition.getStreamId() + "/";
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		Log.d(TAG, "onReceivedHttpAuthRequest: host: " + host + ", realm: " + realm);
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
		Log.d(TAG, "onReceivedLoginRequest: realm: " + realm + ", account: " + account + ", args: " + args);
		super.onReceivedLoginRequest(view, realm, account, args);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.d(TAG, "onReceivedError: errorCode: " + errorCode + ", description: " + description + ", failingUrl"
				+ failingUrl);

		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		Log.d(TAG, "shouldOverrideUrlLoading: url = " + url);
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

		if (renditionUri.equals(url)) {
			// Null tells the WebView to load the URL itself, so the local rendition file is read
			// straight from disk.
			return null;
		}

		if (!url.startsWith(renditionParentUri)) {
			return null;
		}

		if (!loggedIn) {
			StringEntity authEntity = NetworkHelper.getHttpEntityForXml(getAuthorizationXml(account));
			String loginUrl = baseAccountUrl + "/" + "docushare/dscgi/ds.py/LOGIN";

			ArrayList<Header> headers = Lists.newArrayList();
			headers.add(new BasicHeader("User-Agent", "DsAxess/4.0"));

			NetworkResult<String, IOException> res = NetworkHelper.postForString(loginUrl, authEntity, headers);
			if (!res.isSuccess) {
				Log.e(TAG, "shouldInterceptRequest: failed to login to " + loginUrl, res.error);
				return null;
			}

			Log.d(TAG, "shouldInterceptRequest: logged in OK");
			loggedIn = true;
		}

		File file = new File(url);
		String assetUri = baseAssetUrl + file.getName();
		NetworkResult<InputStream, IOException> res = NetworkHelper.get(assetUri);
		if (!res.isSuccess) {
			Log.e(TAG, "shouldInterceptRequest: failed to get " + assetUri + ", cause: " + res.error);
			return null;
		}

		String contentType = null;
		// The last Content-Type header wins; with none, contentType stays null.
		for (Header h : res.responseResult.headers) {
			if ("Content-Type".equalsIgnoreCase(h.getName())) {
				contentType = h.getValue();
			}
		}

		InputStream is = res.responseResult.payload;

		// The whole body is copied into memory so the network stream can be closed here, before
		// the WebView reads the data.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(BUF_SIZE);
		try {
			IOUtils.copy(is, baos, BUF_SIZE);
		} catch (IOException e) {
			Log.e(TAG, "shouldInterceptRequest: failed to get data for " + assetUri + ", cause: " + e);
			return null;
		} finally {
			IOHelper.safelyClose(is);
		}

		return new WebResourceResponse(contentType, null, new ByteArrayInputStream(baos.toByteArray()));
	}

	private String getAuthorizationXml(Account account) {
		String usernameXml = "<username>" + cdata(account.username) + "</username>";
		String passwordXml = "<password>" + cdata(account.password) + "</password>";
		String domainXml = "<domain>" + cdata(account.domain) + "</domain>";

		String res = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<authorization>\n" + usernameXml + "\n"
				+ passwordXml + "\n" + domainXml + "\n" + "</authorization>";

		return res;
	}

	// Splits any "]]>" in the value so it cannot close the CDATA section early
	private static String cdata(String value) {
		// String.valueOf turns a null field into the text null instead of failing.
		return "<![CDATA[" + String.valueOf(value).replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}
}

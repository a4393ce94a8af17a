package com.cymelia.docushare.android.integration;

import org.apache.chemistry.opencmis.client.bindings.spi.BindingSession;
import org.apache.chemistry.opencmis.client.bindings.spi.http.AbstractApacheClientHttpInvoker;
import org.apache.chemistry.opencmis.commons.impl.UrlBuilder;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Runs the CMIS requests through Apache HttpClient, with the HttpClient 4.0 API that Android
 * has. OpenCMIS creates one client per session and reuses it for every request of that session.
 */
public class DocuShareHttpInvoker extends AbstractApacheClientHttpInvoker {

	@Override
	protected DefaultHttpClient createHttpClient(UrlBuilder url, BindingSession session) {
		// Timeouts and user agent come from the session parameters.
		HttpParams params = createDefaultHttpParams(session);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}
}

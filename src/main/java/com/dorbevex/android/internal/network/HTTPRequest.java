/*
 * Sends HTTPMessage requests with retries and turns each answer into an HTTPResponse. send loops
 * over request, which opens the connection through createRequest. request then either parses a
 * JSON body or, for an in-app template, streams the body into a file under the external cache
 * directory. Error and 304 answers carry no content, and a failed connection or read yields a bare
 * HTTPResponse. The downloads directory is resolved once and shared through a static field.
 */
package com.dorbevex.android.internal.network;

import android.util.Log;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.campaigns.InAppCampaign;
import com.dorbevex.android.internal.utils.Ln;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HTTPRequest {

    private static final String TAG = HTTPRequest.class.getSimpleName();
    private static final int BUFFER_SIZE = 1024*64; /* 64 Ko */
    private static final String DOWNLOADS_FOLDER_NAME = "DownloadsFollowAnalytics";
    private static File downloadsDirectory = null;

    private final static int STEP_WAIT_TIME_BETWEEN_RETRY = 5000; // in ms
    private final static int MAX_WAIT_TIME_BETWEEN_RETRY = 5 * 60 * 1000; // 5 minutes
    /**
     * Read once at class initialisation, so later Configuration changes don't affect it. A value
     * of 0 or less makes send return null without trying.
     */
    private static final int MAX_RETRY_REQUEST = Configuration.getRequestRetryCount();

    private HTTPRequest () {}

    /**
     * Function to send an HTTP request to the server.
     * The request sent depends which HTTP<Request> class where used
     * @return the server's response, or null if every attempt failed
     */
    protected static HTTPResponse send(HTTPMessage request) {
        HTTPResponse response;

        int retryCount = 0;
        // Each pass is one attempt; the loop ends early on any response that is neither a
        // connection failure nor a 4xx/5xx code.
        while (retryCount < MAX_RETRY_REQUEST) {
            URL url = request.getUrl();
            Ln.d(TAG, "[" + url + "] Launch request " + retryCount);
            if (request.getMethod().equals(HTTPMethod.POST)) { Ln.d(TAG, "[" + url + "] Content to send :" + request.getBody().getContent()); }

            response = request(request);
            int statusCode = response.getStatusCode();
            Ln.d(TAG, "[" + url + "] HTTP code status : " + statusCode);
            // -1 means the connection failed, 4xx and 5xx are server errors
            if (statusCode != -1 && (statusCode < 400 || statusCode >= 600) ) {
                Ln.d(TAG, "[" + request.getUrl() + "] Response received : " + (response.getResponse() != null ? response.getResponse().toString() : ""));
                return response;
            }

            retryCount++;

            // The wait grows with the square of the attempt count: 5 s after the first failure, 20
            // s after the second, 45 s after the third. From the eighth (320 s) it is capped at
            // 300 s.
            int waitTimeToRetry = retryCount * STEP_WAIT_TIME_BETWEEN_RETRY * retryCount;
            waitTimeToRetry = Math.min(waitTimeToRetry, MAX_WAIT_TIME_BETWEEN_RETRY);
            // The logged attempt number counts from 0, matching the "Launch request" line.
            Ln.d(TAG, "[" + request.getUrl() + "] Request attempt n°" + (retryCount-1) +
                    " failed. Will retry in " + (waitTimeToRetry * 1.0 / 1000.0) + " seconds");

            try {
                Thread.sleep(waitTimeToRetry);
            } catch (InterruptedException e) {
                // An interrupt stops the retries; the interrupt flag is kept for the caller.
                Ln.e(TAG, "Exception while waiting for next retry", e);
                Thread.currentThread().interrupt();
                return null;
            }
        }

        // Reached when all MAX_RETRY_REQUEST attempts failed.
        return null;
    }

    private static HTTPResponse request(HTTPMessage message){
        HTTPResponse result;

        HttpURLConnection connection = message.createRequest();

        // A null connection means openConnection itself failed, so no status or content comes from
        // the server.
        if (connection == null) {
            result = new HTTPResponse();
            Ln.e(TAG, "Error occurred connecting to server.");
            return result;
        }

        try {
            connection.connect();

            final int code = connection.getResponseCode();
            // Error codes and 304 get a JSON response with a null object and no body is read; send
            // still treats 304 as a success.
            if ((code >= 400 && code < 600) || code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                result = new HTTPResponse.JSON(code, null);
            }
            else if (message instanceof HTTPCampaign.InAppTemplate) {
                InAppCampaign campaign = ((HTTPCampaign.InAppTemplate) message).getCampaign();
                File zip = getFileResult(campaign.getIdentifier(), connection);
                result = new HTTPResponse.File(code, zip);
            }
            else {
                JSONObject json = getJSONResult(connection);
                result = new HTTPResponse.JSON(code, json);
            }
        } catch (Exception e) {
            result = new HTTPResponse();
            Ln.e(TAG, "Error occurred connecting to server.", e);
        } finally {
            // Runs on every path, including the error and 304 cases that read nothing.
            connection.disconnect();
        }

        return result;
    }

    private static JSONObject getJSONResult(HttpURLConnection connection){
        BufferedReader reader;
        StringBuilder builder = new StringBuilder(1024);
        String read;

        try {
            BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
            reader = new BufferedReader(new InputStreamReader(input));
            // Lines are joined without their line breaks, which JSON parsing doesn't need.
            while (( read = reader.readLine()) != null) {
                builder.append(read);
            }
            reader.close();
        } catch (IOException ioex) {
            if (ioex instanceof SocketTimeoutException) {
                Log.e(TAG, "Timeout raised from reading the result of the following request " + connection.getURL(), ioex);
            } else {
                Log.e(TAG, "I/O error exception occurred.", ioex);
            }
            // Wrapped so that the catch in request turns the read failure into a bare HTTPResponse
            // rather than a parsed result.
            throw new RuntimeException(ioex);
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(new JSONTokener(builder.toString()));
        } catch ( JSONException jse ) {
            Ln.e(TAG, "Failed to parse the server response for the following request " +  connection.getURL(), jse);
            // An unparsable body, such as an empty one, becomes an empty object, so the caller
            // still gets the success code.
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    private static File getFileResult(String fileName, HttpURLConnection connection) {
        InputStream inputStream;
        File destination = null;

        // Created on first use under the external cache directory and reused afterwards. If mkdirs
        // fails, isDirectory below is false and the method returns null.
        if (downloadsDirectory == null) {
            downloadsDirectory = new File(Hub.getContext().getExternalCacheDir(), DOWNLOADS_FOLDER_NAME);
            if (!downloadsDirectory.exists()) {
                downloadsDirectory.mkdirs();
            }
        }

        if (downloadsDirectory.isDirectory()) {
            destination = new File(downloadsDirectory, fileName);
            Ln.e(TAG, "File destination : " + destination.getAbsolutePath());
            try {
                inputStream = connection.getInputStream();
                // createNewFile returns false when a file with this name already exists. Nothing
                // is downloaded then, but destination still points to that file and is returned.
                if (destination.createNewFile()) {
                    FileOutputStream outputStream = new FileOutputStream(destination);
                    try {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int bufferLength;
                        // Copies in 64 KB chunks until read returns -1 at the end of the stream.
                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bufferLength);
                        }
                    } catch (IOException e) {
                        // The partial file is removed before rethrowing, so a later download can
                        // create it again.
                        destination.delete();
                        throw e;
                    } finally {
                        outputStream.close();
                    }
                    inputStream.close();
                    Ln.d(TAG, "Downloaded campaign file with success.");
                } else {
                    Ln.e(TAG, "Error in creating the file to the following destination : " +
                            destination.getAbsolutePath() + ". File already exists.");
                }

            } catch (Exception e) {
                e.printStackTrace();
                Ln.d(TAG, "Error in downloading campaign file:" + e.getMessage());
                // Any failure, including the rethrown copy error, makes the method return null.
                destination = null;
            }
        }

        return destination;
    }
}

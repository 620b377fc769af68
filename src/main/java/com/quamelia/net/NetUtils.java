/*
 * Supplies the server base URL and a blocking HTTP GET that returns the response body as text.
 */
package com.quamelia.net;

import com.quamelia.utils.ConversionUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {
    private static final String BASE_URL = "http://apps.server.example/";

    public String getBaseURL() {
        return BASE_URL;
    }

    /**
     * Runs on the caller's thread, so Android forbids calling it from the main thread. Any
     * IOException, including an error status that makes getInputStream throw, is printed and gives
     * a null result.
     */
    public static String executeGetRequest(String url) {
        String response = null;
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            URL u = new URL(url);
            urlConnection = (HttpURLConnection) u.openConnection();
            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            response = ConversionUtils.convertStreamToString(inputStream);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return response;
    }

}

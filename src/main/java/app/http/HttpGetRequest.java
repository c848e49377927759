package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger2;

/**
 * Sends a GET over HTTPS. The connection is cast to HttpsURLConnection, so a plain http URL fails
 * with ClassCastException before any request is sent.
 */
public class HttpGetRequest {
    private final String url;
    private final Map params;
    private final Map headers;

    /**
     * Constructs HttpGetRequest
     *
     * @param url    destination URL
     * @param params query parameters
     */
    public HttpGetRequest(String url, Map params) {
        this.url = url;
        this.params = params;
        headers = new HashMap();
    }

    /**
     * Builds query string from query parameters
     *
     * @param params query parameters
     * @return query string
     * @throws UnsupportedEncodingException
     */
    private String buildQuery(Map params) throws UnsupportedEncodingException {
        // Keys are appended as given and only values are UTF-8 form-encoded. A null value yields
        // "key=". Example: {a="x y", b=null} gives "a=x+y&b=". Pair order follows the map's
        // iteration order.
        Iterator i = params.entrySet().iterator();
        StringBuilder query = new StringBuilder();
        if (!i.hasNext()) {
            return "";
        }
        Map.Entry param = (Map.Entry) i.next();
        query.append((String) param.getKey()).append("=")
                .append(param.getValue() != null ? URLEncoder.encode((String) param.getValue(), "UTF-8") : "");
        while (i.hasNext()) {
            param = (Map.Entry) i.next();
            query.append("&").append((String) param.getKey()).append("=")
                    .append(param.getValue() != null ? URLEncoder.encode((String) param.getValue(), "UTF-8") : "");
        }
        return query.toString();
    }

    /**
     * Appends query parameters to destination URL
     *
     * @param url    destination URL
     * @param params query parameters
     * @return URL with appended query parameters
     * @throws UnsupportedEncodingException
     */
    private String appendQuery(String url, Map params) throws UnsupportedEncodingException {
        String query = buildQuery(params);
        // An empty map leaves the URL unchanged, with no dangling "?".
        if (query.isEmpty()) {
            return url;
        }
        if (url.contains("?")) {
            url = url + (url.endsWith("&") ? "" : "&") + query;
        } else {
            url = url + "?" + query;
        }
        return url;
    }

    /**
     * Reads data from input stream
     *
     * @param input input stream
     * @return data
     * @throws IOException
     */
    private String readStream(InputStream input) throws IOException {
        // The body is decoded as UTF-8 whatever charset the response declares.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        char[] buff = new char[8192];
        int read;
        StringBuilder sb = new StringBuilder();
        while ((read = reader.read(buff)) != -1) {
            sb.append(buff, 0, read);
        }
        return sb.toString();
    }

    /**
     * Sends the GET request
     *
     * @return http response
     */
    public HttpResponse execute() throws IOException {
        HttpsURLConnection con = null;
        InputStream in = null;
        int responseCode;
        String responseBody = null;
        // The query is built before the try, so an encoding failure throws before any connection
        // is opened.
        String uri = appendQuery(url, params);
        try {
            Logger2.getInstance().info("GET Request URL: " + uri);
            con = (HttpsURLConnection) new URL(uri).openConnection();
            // Both timeouts are 10 seconds.
            con.setReadTimeout(10000);
            con.setConnectTimeout(10000);
            con.setRequestMethod("GET");
            // Headers must be set before connect(). addRequestProperty adds to any same-named
            // property rather than replacing it.
            Set<Map.Entry> entries = headers.entrySet();
            for (Map.Entry i : entries) {
                con.addRequestProperty((String) i.getKey(), (String) i.getValue());
            }

            con.connect();
            // For status 400 and above, HttpURLConnection.getInputStream throws IOException, so
            // execute() throws instead of returning that code.
            responseCode = con.getResponseCode();
            in = con.getInputStream();
            if (in != null) {
                responseBody = readStream(in);
            }
        } finally {
            // Runs even when reading fails, so the stream is closed and the connection released on
            // every path.
            if (in != null) {
                in.close();
            }

            if (con != null) {
                con.disconnect();
            }
        }
        return new HttpResponse(responseCode, responseBody);
    }

    /**
     * Adds header entry
     *
     * @param key   header name
     * @param value header value
     * @return HttpGetRequest
     */
    public HttpGetRequest addHeader(String key, String value) {
        // A repeated key replaces the earlier value. Returns this so calls can be chained.
        headers.put(key, value);
        return this;
    }

}

/*
 * Sends HTTP requests over HttpURLConnection and returns reply bodies as strings or status codes.
 * Each public method picks a private worker by URL scheme. A URL starting with "https" goes to a
 * worker that may install a custom SSLSocketFactory, taken from SslContextProvider for server
 * POSTs and form POSTs or from SslContextFactory for cloud GETs. Other URLs go to a plain twin.
 * Workers catch exceptions and report failure as null, or as 0 for status calls, so callers must
 * check the result.
 */
package app.network;

import android.util.Base64;
import android.util.Log;

import com.quanenor.tma.application.App;

import app.geo.ErrorLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import timing.RequestTimer;
import util.StringUtils;

public class HttpService implements HttpClient {
    /**
     * Its contexts live in static fields, so every HttpService shares the same cached instances.
     */
    private SslContextProvider sslContexts = new SslContextProvider();

    /**
     * Joins entries as key=value pairs separated by "&" in the HashMap's unspecified iteration
     * order, so {a=1, b=2} may give "a=1&b=2" or "b=2&a=1". Keys and values are appended verbatim
     * with no URL encoding, and an empty map gives "".
     */
    private static String toQueryString(HashMap<String, String> data) {
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> en : data.entrySet()) {
            if (first)
                first = false;
            else
                buf.append("&");
            buf.append(en.getKey()).append("=").append(en.getValue());
        }
        return buf.toString();
    }

    /**
     * Plain-HTTP JSON GET with an optional body. It returns the reply only for status 200 and
     * returns null for any other status or exception; the exception is printed to the console.
     */
    private String getJsonWithBody(String url, String body) {
        String result = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Output has to be enabled before connect() for the body write below to be allowed,
            // and it is enabled only when there is a body.
            urlConnection.setDoOutput(!StringUtils.isEmpty(body));
            urlConnection.connect();
            // A body is only written when it is non-empty. Writing one turns the GET into a
            // POST with that body.
            if (!StringUtils.isEmpty(body)) {
                OutputStream os = urlConnection.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }

            // Only exactly 200 counts as success, so a 201 or 204 reply also yields null.
            if (urlConnection.getResponseCode() == 200) {
                result = readStream(urlConnection.getInputStream());
            }
        } catch (Exception xc) {
            xc.printStackTrace();
        }
        return result;
    }

    /**
     * HTTPS twin of getJsonWithBody. It installs no custom socket factory, so the server is
     * checked against the platform's default trust, unlike the POST and cloud workers. Failures go
     * to ErrorLogger and the debug log instead of being printed.
     */
    private String getJsonWithBodyHttps(String url, String body) {
        String result = null;
        try {
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoOutput(!StringUtils.isEmpty(body));
            urlConnection.connect();
            if (!StringUtils.isEmpty(body)) {
                OutputStream os = urlConnection.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }

            if (urlConnection.getResponseCode() == 200) {
                result = readStream(urlConnection.getInputStream());
            }
        } catch (Exception xc) {
            ErrorLogger.log("HttpService makeContosoJsonRequest - exception message", xc.getMessage());
            Log.d("HttpService", xc.toString());
        }
        return result;
    }

    /**
     * Plain-HTTP GET without a body that getCloud uses for non-https URLs, with the same
     * 200-or-null rule.
     */
    private String getJson(String url) {
        String result = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();
            if (urlConnection.getResponseCode() == 200) {
                result = readStream(urlConnection.getInputStream());
            }
        } catch (Exception xc) {
            xc.printStackTrace();
        }
        return result;
    }

    /**
     * Cloud GET whose trust comes from SslContextFactory, which accepts a chain when either the
     * asset CAs or the system store accept it.
     */
    private String getJsonCloudHttps(String url) {
        String result = null;
        try {
            SSLContext cloudContext = SslContextFactory.getContext();
            if (cloudContext == null)
                return null;

            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            SSLSocketFactory factory = cloudContext.getSocketFactory();
            // The factory must be set before connect(), because the TLS handshake happens when the
            // connection opens.
            urlConnection.setSSLSocketFactory(factory);

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();
            if (urlConnection.getResponseCode() == 200) {
                result = readStream(urlConnection.getInputStream());
            }
        } catch (Exception xc) {
            ErrorLogger.log("HttpService makeContosoCloudGetRequestHttps - exception message", xc.getMessage());
            Log.d("HttpService", xc.toString());
        }
        return result;
    }

    /**
     * Returns the raw response code whatever it is. A result of 0 means an exception was caught,
     * for example a refused connection or null data, since no real HTTP status is 0.
     */
    private int postStatus(String url, String data) {
        int result = 0;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json");
            con.connect();

            OutputStream os = con.getOutputStream();
            os.write(data.getBytes("UTF-8"));
            os.close();

            result = con.getResponseCode();
        } catch (Exception xc) {
            xc.printStackTrace();
        }
        return result;
    }

    /**
     * HTTPS twin of postStatus that trusts only the CA behind context 1 of SslContextProvider. If
     * that context could not be built, it returns 0 without sending a request.
     */
    private int postStatusHttps(String url, String data) {
        int result = 0;
        try {
            SSLContext serverContext = sslContexts.getContext(1);
            if (serverContext == null) {
                return 0;
            }

            HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
            SSLSocketFactory factory = serverContext.getSocketFactory();
            con.setSSLSocketFactory(factory);

            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json");
            con.connect();

            OutputStream os = con.getOutputStream();
            os.write(data.getBytes("UTF-8"));
            os.close();

            result = con.getResponseCode();
        } catch (Exception xc) {
            ErrorLogger.log("HttpService makeContosoJsonRequest - exception message", xc.getMessage());
            Log.d("HttpService", xc.toString());
        }
        return result;
    }


    /**
     * Plain-HTTP JSON POST that returns the reply body for status 200 and null otherwise.
     */
    private String postJson(String url, String data) {
        String result = null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json");
            con.connect();

            OutputStream os = con.getOutputStream();
            os.write(data.getBytes("UTF-8"));
            os.close();

            if (con.getResponseCode() == 200) {
                result = readStream(con.getInputStream());
            }
        } catch (Exception xc) {
            xc.printStackTrace();
        }
        return result;
    }

    /**
     * HTTPS twin of postJson. It uses the same cached context-1 SSLContext as postStatusHttps, so
     * both server calls trust one CA.
     */
    private String postJsonHttps(String url, String data) {
        String result = null;
        try {
            SSLContext serverContext = sslContexts.getContext(1);
            if (serverContext == null) {
                return null;
            }

            HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
            SSLSocketFactory factory = serverContext.getSocketFactory();
            con.setSSLSocketFactory(factory);

            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json");
            con.connect();

            OutputStream os = con.getOutputStream();
            os.write(data.getBytes("UTF-8"));
            os.close();

            if (con.getResponseCode() == 200) {
                result = readStream(con.getInputStream());
            }
        } catch (Exception xc) {
            ErrorLogger.log("HttpService makeContosoJsonRequest - exception message", xc.getMessage());
            Log.d("HttpService", xc.toString());
        }
        return result;
    }


    /**
     * Decodes the stream as UTF-8 line by line and appends "\n" after every line, including the
     * last. As a result, line endings are normalised: "a\r\nb" becomes "a\nb\n". An empty stream
     * gives "", and a read error gives null.
     */
    private static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8"));
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line).append("\n");
            }
            r.close();
        } catch (Exception xc) {
            return null;
        }
        return sb.toString();
    }

    @Override
    public String get(String url, String body) {
        if (url.startsWith("https"))
            return getJsonWithBodyHttps(url, body);
        else
            return getJsonWithBody(url, body);
    }

    @Override
    public String getCloud(String url) {
        Log.d("HttpService", "makeContosoCloudJsonRequest: " + url);
        if (url.startsWith("https"))
            return getJsonCloudHttps(url);
        else
            return getJson(url);
    }

    /**
     * Posts a form-style body and returns the reply, or null when the context is missing or
     * anything throws. A URL containing "sandbox" anywhere selects context 3, and any other URL
     * selects context 2; each context trusts only its own CA.
     */
    @Override
    public String postEspagoForm(String url, HashMap<String, String> data, String publicKey, String privateKey) {
        try {
            SSLContext espagoContext;
            if (url.contains("sandbox"))
                espagoContext = sslContexts.getContext(3);
            else
                espagoContext = sslContexts.getContext(2);

            if (espagoContext == null) {
                return null;
            }

            HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();

            SSLSocketFactory factory = espagoContext.getSocketFactory();
            con.setSSLSocketFactory(factory);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Accept", "application/vnd.espago.v3+json");
            // Basic auth uses the public key as user and an empty password. For example, key "pk"
            // becomes "pk:" and then the header "Basic cGs6". NO_WRAP keeps the Base64 on one
            // line, as a header value needs.
            String auth = publicKey + ":";
            String result = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
            con.setRequestProperty("Authorization", result);
            con.connect();

            String dataString = toQueryString(data);
            OutputStream os = con.getOutputStream();
            os.write(dataString.getBytes("UTF-8"));
            os.close();

            // There is no status check here. For a status of 400 or above, getInputStream() throws
            // an IOException, which the catch turns into null; 2xx and 3xx bodies are returned.
            return readStream(con.getInputStream());
        }
        catch(Exception xc)
        {
            Log.d("HttpService", xc.toString());
        }
        return null;
    }

    @Override
    public String post(String url, String data) {
        Log.d("HttpService", "makeContosoPostRequest: " + url);
        if (url.startsWith("https"))
            return postJsonHttps(url, data);
        else
            return postJson(url, data);
    }

    @Override
    public int postForStatus(String url, String data) {
        if (url.startsWith("https"))
            return postStatusHttps(url, data);
        else
            return postStatus(url, data);
    }

    /**
     * GET that sends the app's Accept-Language and returns the body for any status below 400, or
     * null. The cast needs an https URL: an http URL throws ClassCastException, which the catch
     * turns into null. No custom socket factory is set.
     */
    public String getWithLanguage(String urlName) {
        try {
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(urlName).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept-Language", App.getInstance().getAcceptLanguage());
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            // HTTP_BAD_REQUEST is 400, so every 2xx and 3xx reply counts as success.
            if (responseCode < HttpsURLConnection.HTTP_BAD_REQUEST) {
                return readStream(urlConnection.getInputStream());
            }
        } catch (Exception exx) {
            Log.d("HttpService", exx.toString());
        }
        return null;
    }

    /**
     * JSON POST with an optional Accept-Language and one timeout in milliseconds, applied
     * separately to connecting and to each read. It returns the body for statuses below 400 and
     * returns null for error statuses, timeouts and other exceptions.
     */
    public String postWithTimeout(String url, String language, String data, int timeout) {
        RequestTimer timer = new RequestTimer();
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // The body bytes use the platform default charset, which is UTF-8 on Android.
            // Content-Length counts those bytes, not characters, so "é" counts as 2.
            byte[] postBody = data.getBytes();

            Log.d("HttpService", "POST: " + url);
            Log.d("HttpService", "DATA: " + data);

            // Following HttpURLConnection's rule, a timeout of 0 means no limit.
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.addRequestProperty("Connection", "close");
            urlConnection.addRequestProperty("Content-Encoding", "UTF-8");
            urlConnection.addRequestProperty("Content-Length", String.valueOf(postBody.length));
            urlConnection.setRequestProperty("Content-Type", "application/json");
            if (StringUtils.hasText(language)) {
                urlConnection.setRequestProperty("Accept-Language", language);
            }
            // Both flags must be set before getOutputStream(), because that call opens the
            // connection.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            dos.write(postBody);
            dos.flush();
            dos.close();

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode < HttpsURLConnection.HTTP_BAD_REQUEST) {
                String response = StringUtils.readText(urlConnection.getInputStream());
                Log.d("HttpService", "RESPONSE" + timer.elapsed() + " for URL: " + url + " : " + response);
                return response;
            } else {
                Log.w("HttpService", "RESPONSE" + timer.elapsed() + "HTTPS_BAD_REQUEST" + " for URL: " + url);
            }
        } catch (java.net.SocketTimeoutException e) {
            // Timeouts are caught ahead of the general handler so they are logged as errors with
            // the elapsed time; other failures are printed.
            Log.e("HttpService", "TIMEOUT " + timer.elapsed() + " URL:" + url);
        } catch (Exception exx) {
            exx.printStackTrace();
        }
        return null;
    }
}

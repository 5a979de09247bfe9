/*
 * Declares the app's HTTP operations: JSON GET and POST, status-only POST, cloud GET and a
 * key-authenticated form POST.
 */
package app.network;

import java.util.HashMap;

public interface HttpClient {
    String get(String url, String data);
    String post(String url, String data);
    int postForStatus(String url, String data);
    String getCloud(String url);
    String postEspagoForm(String url, HashMap<String, String> data, String publicKey, String privateKey);
}

/*
 * Turns card details, or a lone verification value, into tokens held by a remote service. Each
 * call builds a map of form fields and posts it, with the public and private keys, through the
 * HttpClient created in the constructor. The JSON reply is then mapped into a result object. A
 * null reply or any JSON parsing error makes the method return null, so callers must check for
 * null before reading token.
 */
package payment.token;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.HttpClient;
import app.network.HttpService;

import payment.token.request.CardRequest;
import payment.token.request.CardToken;
import payment.token.request.CvvToken;
import payment.token.result.CardTokenResult;
import payment.token.result.CvvTokenResult;

public class CardTokenClient {
    private HttpClient httpClient = null;
    private String privateKey;
    private String publicKey;
    private String urlPrefix;

    /**
     * urlPrefix is joined directly to the path with no separator added, so it must already end
     * with one; a prefix ending in "/" yields that prefix followed by "tokens" or "cvv".
     */
    public CardTokenClient(String urlPrefix, String publicKey, String privateKey) {
        this.urlPrefix = urlPrefix;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.httpClient = new HttpService();
    }

    public CardTokenResult createCard(CardRequest cardRequest) {
        String url = this.urlPrefix + "tokens";
        // Keys use bracketed card[...] names, one per CardRequest field.
        HashMap<String, String> params = new HashMap<>();
        params.put("card[number]", cardRequest.number);
        params.put("card[year]", cardRequest.year);
        params.put("card[month]", cardRequest.month);
        params.put("card[verification_value]", cardRequest.verificationValue);
        params.put("card[first_name]", cardRequest.firstName);
        params.put("card[last_name]", cardRequest.lastName);
        String response = this.httpClient.postEspagoForm(url, params, this.publicKey, this.privateKey);
        if (response == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            CardTokenResult cardTokenResult = new CardTokenResult();
            cardTokenResult.token = new CardToken();
            cardTokenResult.token.id = json.getString("id");
            cardTokenResult.token.createdAt = json.getInt("created_at");
            // A JSON null for used becomes a null Boolean rather than false, so three states
            // (unknown, true, false) reach the caller.
            cardTokenResult.token.used = json.get("used").equals(JSONObject.NULL) ? null : Boolean.valueOf(json.getBoolean("used"));
            // getJSONObject and the typed getters throw JSONException when a key is missing or has
            // the wrong type; that lands in the catch below and discards the partly filled result.
            JSONObject cardJson = json.getJSONObject("card");
            cardTokenResult.token.company = cardJson.getString("company");
            cardTokenResult.token.last4 = cardJson.getString("last4");
            cardTokenResult.token.year = cardJson.getInt("year");
            cardTokenResult.token.month = cardJson.getInt("month");
            cardTokenResult.token.firstName = cardJson.getString("first_name");
            cardTokenResult.token.lastName = cardJson.getString("last_name");
            cardTokenResult.token.cardCreatedAt = cardJson.getInt("created_at");
            // authorized follows the same null-to-null mapping as used.
            cardTokenResult.token.authorized = cardJson.get("authorized").equals(JSONObject.NULL) ? null : Boolean.valueOf(cardJson.getBoolean("authorized"));
            return cardTokenResult;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends only the verification value and fills id, valid_to, created_at and used, with the same
     * null handling as createCard.
     */
    public CvvTokenResult createCvvToken(String verificationValue) {
        String url = this.urlPrefix + "cvv";
        HashMap<String, String> params = new HashMap<>();
        params.put("verification_value", verificationValue);
        String response = this.httpClient.postEspagoForm(url, params, this.publicKey, this.privateKey);
        if (response == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            CvvTokenResult cvvTokenResult = new CvvTokenResult();
            cvvTokenResult.token = new CvvToken();
            cvvTokenResult.token.id = json.getString("id");
            cvvTokenResult.token.validTo = json.getInt("valid_to");
            cvvTokenResult.token.createdAt = json.getInt("created_at");
            cvvTokenResult.token.used = json.get("used").equals(JSONObject.NULL) ? null : Boolean.valueOf(json.getBoolean("used"));
            return cvvTokenResult;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}

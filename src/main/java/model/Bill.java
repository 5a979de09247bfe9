package model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One bill of the bill list. The order server sends each bill as a JSON object
 * {id, number, date (ms), amount, currency, corporateId}; host is the address of the server that serves its PDF.
 */
public class Bill {
    public long id = 0;
    public String number = "";
    public Date date = new Date();
    public double amount = 0.0;
    public String currency = "";
    public String host = "";
    public long corporateId = 0;

    public Bill(String encoded, String host) {
        this.host = host;
        try {
            JSONObject json = new JSONObject(encoded);
            id = json.getLong("id");
            number = json.getString("number");
            date = new Date(json.getLong("date"));
            amount = json.getDouble("amount");
            currency = json.getString("currency");
            corporateId = json.getLong("corporateId");
        } catch (JSONException e) {
            // A bill that does not parse keeps the defaults read so far.
            e.printStackTrace();
        }
    }
}

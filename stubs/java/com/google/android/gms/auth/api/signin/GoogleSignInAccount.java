// Stand-in for Play services' GoogleSignInAccount: an account read back from its stored JSON.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final String email;

    private GoogleSignInAccount(String email) {
        this.email = email;
    }

    public static GoogleSignInAccount m(String json) throws JSONException {
        return new GoogleSignInAccount(new JSONObject(json).getString("email"));
    }

    public String getEmail() {
        return email;
    }
}

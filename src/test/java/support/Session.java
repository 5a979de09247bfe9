package support;

import static org.junit.Assert.assertTrue;

import com.quanenor.tma.application.App;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import api.Credentials;
import api.HttpApiConnection;
import app.api.AppSettings;
import app.model.Place;
import standin.StandIns;

/**
 * Registers a phone number by SMS and logs in through the app's own classes, as LoginActivity does.
 */
public final class Session {

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    public static Credentials logIn(StandIns standIns, String phone) {
        Credentials credentials = new Credentials();
        credentials.phoneNumber = phone;
        HttpApiConnection api = new HttpApiConnection(credentials, app().getApiUrl());
        assertTrue(api.getPassword(app().getInstallationId(), new Date(), 0).isSucceeded());
        credentials.password = standIns.api.sentSms.get(phone);
        AppSettings settings = api.login(app().getInstallationId());
        assertTrue(settings.isSucceeded());
        settings.applyAll();
        app().saveCredentials(credentials);
        app().login(settings);
        return app().getCredentials();
    }

    /**
     * A street address in Gdańsk as the address screens give it (the house number in city, the
     * locality in name).
     */
    public static Place place(String street, String number, double latitude, double longitude) {
        Place place = new Place();
        place.address = street;
        place.city = number;
        place.name = "Gdańsk";
        place.latitude = latitude;
        place.longitude = longitude;
        return place;
    }
}

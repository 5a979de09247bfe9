package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.quanenor.tma.service.GpsService;
import com.quanenor.tma.service.PaymentService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import standin.StandIns;

/**
 * Tests that run the app against the stand-in servers: they start before the class and stop after.
 */
public abstract class WithStandIns {

    protected static StandIns standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        standIns.stop();
    }

    /**
     * Lets screens bind the app's services (Robolectric hands a bound client only a binder that a
     * test registered): GpsService and PaymentService, created as the system would.
     */
    protected static void registerServices() {
        for (Service service : new Service[] {Robolectric.buildService(GpsService.class).create().get(),
                Robolectric.buildService(PaymentService.class).create().get()}) {
            shadowOf(Session.app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(Session.app(), service.getClass()),
                    new ComponentName(Session.app(), service.getClass()), service.onBind(new Intent()));
        }
    }
}

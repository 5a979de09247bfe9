package support;

import org.junit.AfterClass;
import org.junit.BeforeClass;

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
}

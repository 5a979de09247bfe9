// Stand-in for the Play services Handler on a given looper.
package m1;

import android.os.Handler;
import android.os.Looper;

public class e_2 extends Handler {
    public e_2(Looper looper) {
        super(looper);
    }
}

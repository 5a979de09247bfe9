// Stand-in for Play services' location callback (Play services cannot run here): b receives each
// delivery of fixes.
package q1;

import com.google.android.gms.location.LocationResult;

public abstract class e_2 {
    public void b(LocationResult result) {
    }
}

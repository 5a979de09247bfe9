// Stand-in for Play services' Task (a pending result); no member is used.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
}

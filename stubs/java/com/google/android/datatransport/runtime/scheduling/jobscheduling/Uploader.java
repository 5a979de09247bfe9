// Stand-in for the transport runtime's Uploader; there is no backend here, so it holds nothing.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public final class Uploader {
}

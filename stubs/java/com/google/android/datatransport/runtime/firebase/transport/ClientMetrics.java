// Stand-in for the transport runtime's ClientMetrics, the type that PayloadEncoder.getEncoding()
// returns; no member is used.
package com.google.android.datatransport.runtime.firebase.transport;

public final class ClientMetrics {
}

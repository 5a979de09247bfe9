// Stand-in for the transport runtime's ClientMetrics, the payload type PayloadEncoder names; no
// member is used.
package com.google.android.datatransport.runtime.firebase.transport;

public final class ClientMetrics {
}

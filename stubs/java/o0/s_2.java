// Stand-in for the transport library's uploader; there is no backend here, so it holds nothing.
package o0;

public final class s_2 {
}

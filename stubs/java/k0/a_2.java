// Stand-in for the encoders library's payload encoding type; no member is used.
package k0;

public interface a_2 {
}

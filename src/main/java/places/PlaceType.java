/*
 * The two kinds of place a Details can have; ADDRESS is its default.
 */
package places;

public enum PlaceType {
    ADDRESS, POI
}

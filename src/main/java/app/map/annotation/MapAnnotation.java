/*
 * Base for deprecated map annotations. It holds a map and its view, both set from outside, plus a
 * priority that drives ordering and equality. compareTo, equals and hashCode all read only the
 * priority, so they agree with each other.
 */
package app.map.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

@Deprecated
public abstract class MapAnnotation implements Comparable<MapAnnotation> {

  /**
   * Starts at -1 until setPriority is called, so annotations left unset compare equal.
   */
  private long priority = -1;

  protected MapAnnotation() { }

  @Override
  public int compareTo(MapAnnotation annotation) {
    if (priority < annotation.getPriority()) {
      return 1;
    } else if (priority > annotation.getPriority()) {
      return -1;
    } else {
      return 0;
    }
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }

    if (object == null || !(object instanceof MapAnnotation)) {
      return false;
    }

    final MapAnnotation that = (MapAnnotation) object;
    return this.priority == that.getPriority();
  }

  @Override
  public int hashCode() {
    return (int) (getPriority() ^ (getPriority() >>> 32));
  }

  public long getPriority() {
    return priority;
  }

  protected MapboxMap map;
  protected MapView mapView;

  protected MapboxMap getMap() {
    return this.map;
  }

  public void setPriority(long priority) {
    this.priority = priority;
  }

  /**
   * @param mapView the mapview object to layout against
   */
  public void setMapView(MapView mapView) {
    this.mapView = mapView;
  }

  public void setMap(MapboxMap map) {
    this.map = map;
  }

}

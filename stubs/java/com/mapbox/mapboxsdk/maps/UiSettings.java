// Stand-in for the map library's UI settings (the map SDK is not served here). The stand-in map
// draws no controls, so the values the screens set are only kept.
package com.mapbox.mapboxsdk.maps;

public class UiSettings {
    private boolean n0;
    private int gravity;
    private int[] margins;

    public void n0(boolean value) {
        n0 = value;
    }

    public void B0(int gravity) {
        this.gravity = gravity;
    }

    public void C0(int left, int top, int right, int bottom) {
        margins = new int[] {left, top, right, bottom};
    }
}

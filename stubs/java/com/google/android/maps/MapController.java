/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a renderer no registry serves in a
 * runnable form: only the members the app calls.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/** Moves at once: the stand-in has no animation. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Zoom levels run from 1 to 21; out of range values are clamped. */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}
}

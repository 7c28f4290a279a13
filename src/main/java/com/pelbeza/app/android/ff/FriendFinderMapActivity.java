package com.pelbeza.app.android.ff;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Base of the screens with a map: keeps the map, its zoom, and marks a centred location with
 * the pin and its accuracy circle.
 */
public abstract class FriendFinderMapActivity extends MapActivity {

	private MapView mapView;
	private PinOverlay pin;

	protected void setMapView(MapView mapView) {
		this.mapView = mapView;
		mapView.getOverlays().add(new TestOverlay(this));
	}

	protected void setZoom(int zoom) {
		mapView.getController().setZoom(zoom);
	}

	/**
	 * Centres the map on the point (microdegrees) and marks it; accuracy is in metres.
	 */
	protected void centerMapLocation(int latitudeE6, int longitudeE6, float accuracy, boolean animate) {
		GeoPoint point = new GeoPoint(latitudeE6, longitudeE6);
		if (animate) {
			mapView.getController().animateTo(point);
		} else {
			mapView.getController().setCenter(point);
		}
		if (pin == null) {
			pin = new PinOverlay();
			mapView.getOverlays().add(pin);
		}
		pin.point = point;
		pin.accuracy = accuracy;
		mapView.invalidate();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private class PinOverlay extends Overlay {
		GeoPoint point;
		float accuracy;

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			if (shadow || point == null) {
				return;
			}
			Point at = mapView.getProjection().toPixels(point, null);
			// metres per pixel at the equator for this zoom
			double metresPerPixel = 156543.03 / Math.pow(2, mapView.getZoomLevel());
			Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
			circle.setARGB(60, 0, 90, 200);
			canvas.drawCircle(at.x, at.y, (float) (accuracy / metresPerPixel), circle);
			Drawable marker = getResources().getDrawable(R.drawable.pin);
			int w = marker.getIntrinsicWidth() / 2;
			int h = marker.getIntrinsicHeight();
			marker.setBounds(at.x - w, at.y - h, at.x + w, at.y);
			marker.draw(canvas);
		}
	}
}

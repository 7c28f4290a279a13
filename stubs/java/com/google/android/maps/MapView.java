/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a renderer no registry serves in a
 * runnable form: only the members the app calls. It keeps its centre, zoom and overlays, draws
 * a plain background with its overlays over it, and turns a tap into a map point for them.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/** Microdegrees a pixel covers at the current zoom: the whole world is 256 pixels at zoom 0. */
	private double e6PerPixel() {
		return 360E6 / (256 * Math.pow(2, zoom));
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.x = getWidth() / 2 + (int) ((in.getLongitudeE6() - center.getLongitudeE6()) / e6PerPixel());
				out.y = getHeight() / 2 - (int) ((in.getLatitudeE6() - center.getLatitudeE6()) / e6PerPixel());
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				return new GeoPoint(center.getLatitudeE6() - (int) ((y - getHeight() / 2) * e6PerPixel()),
						center.getLongitudeE6() + (int) ((x - getWidth() / 2) * e6PerPixel()));
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this)) {
					return true;
				}
			}
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}
}

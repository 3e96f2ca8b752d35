/*
 * Stand-in for Play services maps' GoogleMap: keeps what the app adds (markers, circles, ground
 * overlays), the camera and the listeners, and calls the listeners as a map would; no tiles are
 * drawn. Camera changes are reported on the main looper after moveCamera, and animateCamera
 * lands there too. Info windows come from the InfoWindowAdapter and are laid over the map view
 * above their marker.
 *
 * A test drives it as a user's touches would, either through the map view (a tap on a marker's
 * pin, a long press, a tap on the shown info window) or with performMarkerClick(Marker),
 * performInfoWindowClick() and performMapLongClick(LatLng).
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** Returns true when it handled the click; otherwise the map centres on the marker and shows its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole window, or null to ask getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The window's contents, or null for the default title and snippet. */
        View getInfoContents(Marker marker);
    }

    /** A pin's height in dp: its tip is at the marker's position. */
    private static final int PIN_DP = 40;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Circle> mCircles = new ArrayList<Circle>();
    private final List<GroundOverlay> mGroundOverlays = new ArrayList<GroundOverlay>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    private int mNextMarkerId;
    private boolean mMyLocationEnabled;

    private OnCameraChangeListener mCameraChangeListener;
    private OnMapLongClickListener mMapLongClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    private FrameLayout mView;
    private Marker mInfoWindowMarker;
    private View mInfoWindowView;

    GoogleMap() {
    }

    /** The fragment hands over its view when it is created, and null when it is destroyed. */
    void setView(FrameLayout view) {
        mView = view;
        if (view == null) {
            return;
        }
        final GestureDetector detector = new GestureDetector(view.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        Marker marker = markerAt((int) e.getX(), (int) e.getY());
                        if (marker != null) {
                            performMarkerClick(marker);
                        } else {
                            hideInfoWindow();
                        }
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        performMapLongClick(getProjection().fromScreenLocation(
                                new Point((int) e.getX(), (int) e.getY())));
                    }
                });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** Moves at once; the camera-change listener hears of it on the main looper. */
    public void moveCamera(CameraUpdate update) {
        mCamera = update.applyTo(mCamera);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraChanged();
            }
        });
    }

    /** The camera arrives on the main looper, then the camera-change listener is called. */
    public void animateCamera(final CameraUpdate update) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCamera = update.applyTo(mCamera);
                cameraChanged();
            }
        });
    }

    private void cameraChanged() {
        placeInfoWindow();
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCamera);
        }
    }

    /** For the camera now and the map view's size (the screen's before the view is laid out). */
    public Projection getProjection() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float density = metrics.density;
        if (mView != null && mView.getWidth() > 0 && mView.getHeight() > 0) {
            width = mView.getWidth();
            height = mView.getHeight();
            density = mView.getResources().getDisplayMetrics().density;
        }
        return new Projection(mCamera, width, height, density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + mNextMarkerId++, options);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(mGroundOverlays, options);
        mGroundOverlays.add(overlay);
        return overlay;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(mCircles);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(mGroundOverlays);
    }

    /** Called by Marker.remove. */
    public void removeMarker(Marker marker) {
        if (marker == mInfoWindowMarker) {
            hideInfoWindow();
        }
        mMarkers.remove(marker);
    }

    /** A click on a marker's pin. */
    public boolean performMarkerClick(Marker marker) {
        if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
        return false;
    }

    /** A click on the info window that is shown, if any. */
    public void performInfoWindowClick() {
        if (mInfoWindowMarker != null && mInfoWindowClickListener != null) {
            mInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
        }
    }

    /** A long press on the map at this point. */
    public void performMapLongClick(LatLng point) {
        if (mMapLongClickListener != null) {
            mMapLongClickListener.onMapLongClick(point);
        }
    }

    /** The marker whose info window is shown, or null. */
    public Marker getInfoWindowMarker() {
        return mInfoWindowMarker;
    }

    /** The view of the info window that is shown, or null. */
    public View getInfoWindowView() {
        return mInfoWindowView;
    }

    /** Called by Marker.showInfoWindow: asks the adapter for the window and lays it above the pin. */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View content = null;
        // Contents (not a whole window) go into a plain white frame.
        boolean framed = false;
        if (mInfoWindowAdapter != null) {
            content = mInfoWindowAdapter.getInfoWindow(marker);
            if (content == null) {
                content = mInfoWindowAdapter.getInfoContents(marker);
                framed = true;
            }
        }
        if (content == null && mView != null && marker.getTitle() != null) {
            TextView text = new TextView(mView.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle()
                    : marker.getTitle() + "\n" + marker.getSnippet());
            text.setTextColor(Color.BLACK);
            content = text;
            framed = true;
        }
        if (content == null) {
            return;
        }
        mInfoWindowMarker = marker;
        mInfoWindowView = content;
        if (mView == null) {
            return;
        }
        // A window is one clickable whole, as on a map: its own views get no touches.
        FrameLayout window = new FrameLayout(mView.getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return true;
            }
        };
        if (framed) {
            window.setBackgroundColor(Color.WHITE);
            window.setPadding(16, 8, 16, 8);
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performInfoWindowClick();
            }
        });
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        window.addView(content);
        mView.addView(window, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    /** Closes the info window, if one is shown. */
    public void hideInfoWindow() {
        if (mInfoWindowView != null && mInfoWindowView.getParent() != null && mView != null) {
            mView.removeView((View) mInfoWindowView.getParent());
        }
        mInfoWindowMarker = null;
        mInfoWindowView = null;
    }

    private void placeInfoWindow() {
        if (mInfoWindowView == null || !(mInfoWindowView.getParent() instanceof View)) {
            return;
        }
        View window = (View) mInfoWindowView.getParent();
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Point pin = getProjection().toScreenLocation(mInfoWindowMarker.getPosition());
        float pinHeight = PIN_DP * window.getResources().getDisplayMetrics().density;
        window.setTranslationX(pin.x - window.getMeasuredWidth() / 2f);
        window.setTranslationY(pin.y - pinHeight - window.getMeasuredHeight());
    }

    private Marker markerAt(int x, int y) {
        Projection projection = getProjection();
        float density = mView.getResources().getDisplayMetrics().density;
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point pin = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(x - pin.x) <= PIN_DP * density / 2 && y <= pin.y + 4 * density
                    && y >= pin.y - PIN_DP * density) {
                return marker;
            }
        }
        return null;
    }
}

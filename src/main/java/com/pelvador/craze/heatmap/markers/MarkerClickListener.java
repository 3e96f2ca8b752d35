/*
 * Callback that receives the IMarker that was clicked, not the raw Marker.
 */
package com.pelvador.craze.heatmap.markers;

public interface MarkerClickListener {
	void onClick(IMarker marker);
}

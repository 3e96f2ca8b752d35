/*
 * Gives read and write access to an info window adapter's refresh flag, which suppresses new loads
 * while it is set.
 */
package com.pelvador.craze.heatmap.infowindows;

public interface ICustomInfoWindowAdapter {
	public boolean isRefreshing ();
	public void setIsRefreshing (boolean value);
}

package com.pelvador.craze.home;

/**
 * Marker interface to recognize CallToAction items.
 *
 */
public interface ICallToActionItem {
	
}

/*
 * Lets list elements of any kind supply the click listener for their row.
 */
package com.pelvador.craze.lists;

import android.view.View;

public interface IBaseListElement {
	View.OnClickListener getOnClickListener();
}

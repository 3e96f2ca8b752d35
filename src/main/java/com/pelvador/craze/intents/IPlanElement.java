/*
 * Contract for an item that produces its row view from a possibly recycled view, an inflater and a
 * parent.
 */
package com.pelvador.craze.intents;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IPlanElement
{
  public abstract View createView(View convertView, LayoutInflater inflater, ViewGroup parent);
}

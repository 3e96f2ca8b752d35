/*
 * Venue that can sit in a list, carrying its own row click listener and a back-reference to its
 * adapter. Four constructors forward to matching Venue constructors, and two of them also set the
 * venue type image URL. The constructor that takes a Venue fills the fields directly instead.
 */
package com.pelvador.craze.lists;

import android.view.View;
import android.widget.BaseAdapter;

import com.pelvador.craze.entities.IPlace;
import com.pelvador.craze.entities.Venue;
import com.google.android.gms.maps.model.LatLng;

public class VenueListElement extends Venue implements IBaseListElement, IPlace {
	
	private View.OnClickListener listener;
	private BaseAdapter adapter;


    public VenueListElement(String venueId, String name, String typeId, String address, double distance) {
        super(venueId, name, typeId, address, distance);
    }

	public VenueListElement(String venueId, String name, String typeId, String address, double distance, String venueImageUrl) {
		super(venueId, name, typeId, address, distance);
		this.venueTypeImageUrl = venueImageUrl;

	}

    public VenueListElement(String venueId, String name, String typeId, String categoryName, String address, double distance) {
        super(venueId, name, typeId, categoryName, address, distance);
    }

    public VenueListElement(String venueId, String name, String typeId, String address, double distance, LatLng location, String venueImageUrl) {
        super(venueId, name, typeId, address, distance, location);
		this.venueTypeImageUrl = venueImageUrl;
    }

    /**
     * Relies on Venue's no-argument constructor, then copies id, address, distance, location,
     * name, type id and type image URL one field at a time.
     */
    public VenueListElement(Venue venue) {
        this.id = venue.getId();
        this.address = venue.getAddress();
        this.distance = venue.getDistance();
        this.location = venue.getLocation();
        this.name = venue.getName();
        this.typeId = venue.getTypeId();
		this.venueTypeImageUrl = venue.getVenueTypeImageUrl();
    }
	
	@Override
	public String getVenueTypeImageUrl() {
		// Returns whatever a constructor or setVenueTypeImageUrl last stored, which may be null
		// for constructors that do not set it.
		return venueTypeImageUrl;
	}
	
	public void setVenueTypeImageUrl(String venueTypeImageUrl) {
		this.venueTypeImageUrl = venueTypeImageUrl;
	}
	
	public BaseAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public View.OnClickListener getOnClickListener() {
		
		return listener;
	}

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}	
}

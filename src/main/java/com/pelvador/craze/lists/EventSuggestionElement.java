/*
 * Suggestion entry for an event, adding its distance and start date to the base id, name and image
 * URL.
 */
package com.pelvador.craze.lists;

import com.pelvador.craze.entities.Id;

import java.util.Date;

public class EventSuggestionElement extends BaseSuggestionListElement {

	private double mDistance;
    private Date mStartDate;
	
	public EventSuggestionElement(Id id, String name, double distance, String imageUrl) {
		super(id, name, imageUrl);
		
		mDistance = distance;
	}
	
	public EventSuggestionElement(EventListElement element, String imageUrl) {
		
		super(element.getEventId(), element.getName(), imageUrl);
		
		mDistance = element.getDistance();
        mStartDate = element.getStartDate();
	}
	
	/**
	 * Copies only the id, name and type image URL, so distance stays 0 and start date stays null.
	 */
	public EventSuggestionElement(EventSuggestionElement element) {
		
		super(element.id, element.name, element.typeImageUrl);
		
	}
	
	public double getDistance(){
		return mDistance;
	}

    public Date getStartDate() {
        return mStartDate;
    }
}

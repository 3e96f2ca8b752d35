/*
 * Base click handler for RSVP actions. Subclasses supply onClick and can read the event id and the
 * joined flag, which starts false and is set from outside.
 */
package com.pelvador.craze.lists;

import com.pelvador.craze.entities.Id;

public abstract class RsvpOnClickListener implements android.view.View.OnClickListener {
	
	private boolean mUserHasJoined;
	private Id mEventId;
	
	public RsvpOnClickListener() {
		mUserHasJoined = false;
	}
	
	public void setUserHasJoinder(boolean hasJoined) {
		mUserHasJoined = hasJoined;
	}
	
	public boolean getUserHasJoined() {
		return mUserHasJoined;
	}
	
	public Id getEventId() {
		return mEventId;
	}

	public void setEventId(Id eventId) {
		this.mEventId = eventId;
	}
}

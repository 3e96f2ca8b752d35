/*
 * Maps the kinds of activity the app reports to a numeric code and to localized display text.
 * getName picks a string resource by constant and by mode: profile posts use fixed texts without a
 * user name, while notification texts are formatted with the caller's arguments. The static
 * getValue(String) turns a server-side name into a constant and falls back to Unknown;
 * ActivityItem uses it when parsing activities.
 */
package com.pelvador.craze.profile;

import android.content.Context;

import com.pelvador.craze.R;

public enum ActionType {
	/**
	 * The numbers are given explicitly and skip 2, 3 and 19, so they do not follow ordinal().
	 * Lookup by string goes through the constant name, so renaming a constant changes which server
	 * strings it matches.
	 */
	FollowedUser(0),  UnfollowedUser(1),  Invited(4),  NotGoing(5), WillGo(6), Maybe(7),  CreateEvent(8), JoinCraze(9), Unknown(10), CreatePlan(11),
	UpdatePlan(12), TicketStatusFree(13), TicketStatusInHouseTickets(14), TicketStatusExternal(15),
	TicketStatusTicketsAtDoor(16), UpdateEvent(17), TicketStatusResellingTickets(18), RequestInfo(20), RequestTicket(21), BuyTicket(22), HostEvent(23);
	
	private int mValue;

	ActionType(int value) {
        this.mValue = value;
    }
	
	/**
	 * Get Action Type name easy to read
	 * @param context Application context
	 * @param isProfilePost is Profile or Notification, Profile should not have user name
	 * @param parameters Optional format arguments used by the notification texts
	 * @return the action name, easy to read.
	 */
	public String getName(Context context, boolean isProfilePost, Object... parameters) {
		// Stays null for any constant without a branch in the chosen mode. In profile mode that is
		// UnfollowedUser, Invited, NotGoing and all five TicketStatus types; in notification mode
		// it is UnfollowedUser, Invited and NotGoing. Callers must handle a null result.
		String value = null;
		// Profile texts take no format arguments, so parameters are ignored on this path.
		if (isProfilePost) {
			if (this == WillGo) {
				value = context.getResources().getString(R.string.activity_type_joined_event);
			} else if (this == Maybe) {
				value = context.getResources().getString(R.string.activity_type_maybe_going_to_event);
			} else if (this == FollowedUser) {
				value = context.getResources().getString(R.string.activity_type_followed_user);
			} else if (this == CreateEvent) {
				value = context.getResources().getString(R.string.activity_type_created_event);
			} else if (this == JoinCraze) {
				value = context.getResources().getString(R.string.activity_type_joined_craze);
			} else if (this == CreatePlan) {
				value = context.getResources().getString(R.string.activity_type_created_plan);
			} else if (this == UpdatePlan) {
				value = context.getResources().getString(R.string.activity_type_updated_plan);
			} else if (this == UpdateEvent) {
				value = context.getResources().getString(R.string.activity_type_updated_event);
			} else if (this == Unknown) {
				value = context.getResources().getString(R.string.label_unknown);
			} else if (this == RequestInfo) {
				value = context.getResources().getString(R.string.activity_type_request_info);
			} else if (this == RequestTicket) {
				value = context.getResources().getString(R.string.activity_type_request_ticket);
			} else if (this == BuyTicket) {
				value = context.getResources().getString(R.string.activity_type_buy_ticket);
			} else if (this == HostEvent) {
				value = context.getResources().getString(R.string.activity_type_is_hosting);
			}
		} else {
			if (this == WillGo) {
				// Arguments go straight to Resources.getString, which formats them into the
				// resource's specifiers; if there are fewer arguments than specifiers, the
				// formatting throws.
				value = context.getResources().getString(R.string.activity_type_user_joined, parameters);
			} else if (this == Maybe) {
				value = context.getResources().getString(R.string.activity_type_user_might_go, parameters);
			} else if (this == FollowedUser) {
				// With no arguments the second-person text is used. For example, getName(ctx,
				// false) on FollowedUser gives the followed-you text, while getName(ctx, false,
				// name) formats the named variant.
				if (parameters == null || parameters.length == 0) {
					value = context.getResources().getString(R.string.activity_type_followed_you);
				} else {
					value = context.getResources().getString(R.string.activity_type_user_followed, parameters);
				}
			} else if (this == CreateEvent) {
				value = context.getResources().getString(R.string.activity_type_user_created, parameters);
			} else if (this == JoinCraze) {
				value = context.getResources().getString(R.string.activity_type_joined_craze);
			} else if (this == CreatePlan) {
				value = context.getResources().getString(R.string.activity_type_user_created_plan, parameters);
			} else if (this == UpdatePlan) {
				value = context.getResources().getString(R.string.activity_type_user_updated_plan, parameters);
			} else if (this == TicketStatusInHouseTickets) {
				// Four ticket status types share one availability text and the ticket texts take
				// no arguments; only TicketStatusFree has its own text.
				value = context.getResources().getString(R.string.activity_type_ticket_availability_update);
			} else if (this == TicketStatusResellingTickets) {
				value = context.getResources().getString(R.string.activity_type_ticket_availability_update);
			} else if (this == TicketStatusFree) {
				value = context.getResources().getString(R.string.activity_type_tickets_free_update);
			} else if (this == TicketStatusExternal) {
				value = context.getResources().getString(R.string.activity_type_ticket_availability_update);
			} else if (this == TicketStatusTicketsAtDoor) {
				value = context.getResources().getString(R.string.activity_type_ticket_availability_update);
			} else if (this == UpdateEvent) {
				value = context.getResources().getString(R.string.activity_type_user_updated_event, parameters);
			} else if (this == Unknown) {
				value = context.getResources().getString(R.string.label_unknown);
			} else if (this == RequestInfo) {
				value = context.getResources().getString(R.string.activity_type_user_request_info, parameters);
			} else if (this == RequestTicket) {
				value = context.getResources().getString(R.string.activity_type_user_request_ticket, parameters);
			} else if (this == BuyTicket) {
				value = context.getResources().getString(R.string.activity_type_user_buy_ticket, parameters);
			} else if (this == HostEvent) {
				value = context.getResources().getString(R.string.activity_type_user_is_hosting, parameters);
			}
		}
		
		return value;
	}
	
	public int getValue() {
		return mValue;
	}
	
	/**
	 * Resolves by constant name, not by numeric code: "Maybe" gives Maybe, while "Going" or "7"
	 * gives Unknown after the stack trace is printed. Matching is case-sensitive. A null id makes
	 * valueOf throw NullPointerException, which is not caught.
	 */
	public static ActionType getValue(String id) {
		ActionType type;
		try {
		    type = valueOf(id);
		} catch (java.lang.IllegalArgumentException e) {
			type = ActionType.Unknown;
			e.printStackTrace();	    
		}
		return type;
	}
}

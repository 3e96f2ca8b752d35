/*
 * Activity category parsed from the server's category name, each with an explicit numeric code;
 * getValue(String) maps unrecognized names to Unknown after printing the stack trace.
 */
package com.pelvador.craze.profile;

public enum CategoryType {
	Attendance(0),  Friendship(1),  Event(2), Unknown(3), User(4), Plan(5), SystemItems(6);
private int mValue;
	
	CategoryType(int value) {
        this.mValue = value;
    }
	
	public int getValue() {
		return mValue;
	}
	
	public static CategoryType getValue(String id) {
		CategoryType type;
		try {
		    type = valueOf(id);
		} catch (java.lang.IllegalArgumentException e) {
			type = CategoryType.Unknown;
			e.printStackTrace();	    
		}
		return type;
	}
}

/*
 * Wraps a comment DTO in a Gson-annotated object whose fields serialize as Date, Text and Owner.
 */
package com.pelvador.craze.entities;

import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Comment;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CommentWrapper {
	
	@Expose @SerializedName("Date")
	private Date mDate;
	@Expose @SerializedName("Text")
	private String mText;
	@Expose @SerializedName("Owner")
	private UserWrapper mOwner;
	
	public CommentWrapper(Comment dtoComment) {
		mDate = dtoComment.getDate();
		mText = dtoComment.getText();
		
		// Owner stays null when the DTO has none, so callers of getOwner must handle null.
		if(dtoComment.getOwner() != null) {
			mOwner = new UserWrapper(dtoComment.getOwner());
		}
	}

	public Date getDate() {
		return mDate;
	}

	public String getText() {
		return mText;
	}

	public UserWrapper getOwner() {
		return mOwner;
	}

}

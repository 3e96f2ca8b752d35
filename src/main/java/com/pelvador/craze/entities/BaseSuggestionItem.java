/*
 * Holds an Id, a name and an optional type image URL for a suggestion item. The name can be
 * replaced after construction. The type image URL is set only through the protected constructor
 * and stays null otherwise.
 */
package com.pelvador.craze.entities;

import java.util.ArrayList;

public class BaseSuggestionItem {

	protected Id id;
	protected String name;
	protected String typeImageUrl;

	/**
	 * Shared by both other constructors to set the id and name.
	 */
	private BaseSuggestionItem(Id id, String name) {
		this.id = id;
		this.name = name;
	}

	protected BaseSuggestionItem(Id id, String name, String typeImageUrl) {

		this(id, name);
		this.typeImageUrl = typeImageUrl;

	}

	public BaseSuggestionItem(Id id, String name, ArrayList<Integer> rootCategories) {

		this(id, name);

		ArrayList<String> results = new ArrayList<String>();
		for (int i = 0; i < rootCategories.size(); i++) {
			results.add(String.valueOf(rootCategories.get(i)));
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name){
		this.name = name;
	}
	
	public String getTypeImageUrl() {
		return typeImageUrl;
	}

	public Id getId() {
		return id;
	}
}

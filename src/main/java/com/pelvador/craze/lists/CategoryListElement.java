/*
 * A suggestion element made from an id, a value and an image URL, with no event attached.
 */
package com.pelvador.craze.lists;

import com.pelvador.craze.entities.Id;

public class CategoryListElement extends BaseSuggestionListElement {

    public CategoryListElement(Id id, String value, String typeImageUrl) {
        super(id, value, typeImageUrl);
    }
}

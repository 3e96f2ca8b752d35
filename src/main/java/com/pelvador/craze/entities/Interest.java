/*
 * Plain data holder for an interest; its protected fields are reachable only from this package or
 * subclasses.
 */
package com.pelvador.craze.entities;

import android.graphics.Bitmap;

public class Interest {

    protected long id;
    protected String facebookId;
    protected String name;
    protected String description;
    protected Bitmap picture;
    protected String categoryName;
    protected long category_id;

}

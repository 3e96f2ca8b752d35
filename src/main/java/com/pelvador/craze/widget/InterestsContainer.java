/*
 * Shows up to a fixed number of category tile images in image slots defined by the inflated
 * layout. Each call hides every slot, then fills slots in order with images loaded through the
 * shared ImageLoader for the given category ids.
 */
package com.pelvador.craze.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.AllCategories;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class InterestsContainer extends FrameLayout {

    public InterestsContainer(Context context) {
        super(context);
        initialize(context);
    }

    public InterestsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public InterestsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.widget_interests_container, this);
    }

    /**
     * A null list leaves the view unchanged, while an empty list hides every slot. Every child of
     * R.id.container must be an ImageView, since each one is cast.
     */
    public void setFavoriteCategories(ArrayList<Integer> favoriteCategories) {

        if (favoriteCategories != null) {
            LinearLayout container = (LinearLayout) findViewById(R.id.container);

            int childIndex, categoryIndex;
            ImageView child;

            // Hides all slots first so images from a previous, longer list do not stay visible.
            for (int i = 0; i < container.getChildCount(); i++) {
                child = (ImageView) container.getChildAt(i);
                child.setVisibility(View.GONE);
            }

            categoryIndex = 0;

            // Both indices advance together and stop at the shorter of the list and the slot
            // count. For example, with 5 slots and 3 categories, slots 0 to 2 are shown and 3 to 4
            // stay hidden; with 7 categories, the last 2 are dropped.
            for (childIndex = 0; categoryIndex < favoriteCategories.size()
                    && childIndex < container.getChildCount(); childIndex++, categoryIndex++) {

                child = (ImageView) container.getChildAt(childIndex);
                String imageUri = AllCategories.getCategory(
                        favoriteCategories.get(categoryIndex)).getTileImageUrl();

                // Loading is asynchronous, so the slot becomes visible at once and the image fills
                // in later.
                ImageLoader.getInstance().displayImage(imageUri, child);
                child.setVisibility(View.VISIBLE);
            }
        }
    }
}

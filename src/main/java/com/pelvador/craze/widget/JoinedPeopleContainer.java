/*
 * Shows a row of round profile pictures, one per URL, limited to as many as fit across the screen.
 * On its first call it computes that limit from the display and dimension resources. Each call
 * clears the row and inflates a new icon per picture. The List overload extracts user picture URLs
 * and delegates to the same method.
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
import com.pelvador.craze.entities.IntentWrapper;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class JoinedPeopleContainer extends FrameLayout {

    /**
     * -1 means not yet computed; it is set on the first call and reused for this instance as long
     * as it stays positive.
     */
    private int sPicturesCount = -1;

    public JoinedPeopleContainer(Context context) {
        super(context);
        initialize(context);
    }

    public JoinedPeopleContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public JoinedPeopleContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.widget_guests_icons_container, this);
    }

    public void setGuestIcons(final LayoutInflater inflater,  ArrayList<String> pictureUrls) {
        
        // Example: width 1080, normal margin 32 gives 1080 - 64 = 1016; picture 96 plus micro
        // margin 8 gives 104; 1016 / 104 = 9 in integer division, minus 1 leaves 8 icons. Each
        // dimension is truncated to int before the arithmetic.
        if (sPicturesCount <= 0) {
            int containerSize = Utils.getDisplayMetrics(getContext()).first -  
                    (int)getContext().getResources().getDimension(R.dimen.margin_or_padding_normal) * 2;
            int pictureSize = (int)getContext().getResources().getDimension(R.dimen.profile_picture_size) + 
                    (int)getContext().getResources().getDimension(R.dimen.margin_or_padding_micro);
            sPicturesCount = (containerSize / pictureSize) - 1;
        }
        
        String guestIconUrl;
        ImageView newIcon;
        LinearLayout guestsContainer = (LinearLayout)findViewById(R.id.guest_icons_container);

        // Clears previous icons so repeated calls replace the row instead of appending to it.
        guestsContainer.removeAllViews();

        // With an empty list, the row stays empty and visibility is left as it was; pictureUrls
        // must not be null.
        if (pictureUrls.size() > 0) {

            setVisibility(View.VISIBLE);

            // Shows the first min(list size, limit) URLs in list order; if the computed limit is 0
            // or less, no icons are added.
            for (int i = 0; i < pictureUrls.size() && i < sPicturesCount; i++) {
                guestIconUrl = pictureUrls.get(i);
                // Inflated with attachToRoot false so it gets the container's layout params
                // without being added twice; addView below attaches it.
                newIcon = (ImageView)inflater.inflate(R.layout.profile_icon, guestsContainer, false);
                ImageUtils.loadRoundedPictureImage(guestIconUrl, newIcon);
                guestsContainer.addView(newIcon);
            }
        }
    }
    
    /**
     * Keeps the order of intents; every intent must have a user, since getUser is dereferenced
     * directly.
     */
    public void setGuestIcons(final LayoutInflater inflater, List<IntentWrapper> intents) {
        
        ArrayList<String> pictureUrls = new ArrayList<String>();
        for (IntentWrapper intent : intents) {
            pictureUrls.add(intent.getUser().getPictureUrl());
        }
        
        setGuestIcons(inflater, pictureUrls);
    }
}

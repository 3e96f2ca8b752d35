/*
 * List row that shows one message string and uses the holder pattern, so a recycled row reuses its
 * TextView instead of searching the layout again.
 */
package com.pelvador.craze.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.profile.ProfilePageElement;

public class CallToActionMessageElement extends ProfilePageElement implements ICallToActionItem {

    private static final String TAG = CallToActionMessageElement.class.getSimpleName();

    /**
     * Layout inflated for new rows; it must contain a TextView with id message_first_part.
     */
    private int mResourceId = R.layout.activity_list_item_call_to_action_message;
    private String mMessage;

    public CallToActionMessageElement(String message){
        // Calls the no-argument constructor first, so the parent setup runs before the message is
        // stored.
        this();
        mMessage = message;
    }

    public CallToActionMessageElement() {
        super();
    }

    @Override
    public View createView(View convertView, LayoutInflater inflater, ViewGroup parent) {

        ViewHolder viewHolder;

        View view = convertView;

        // A recycled view must carry the ViewHolder tag set in this branch, because the cast below
        // relies on it.
        if (view == null) {
            view = inflater.inflate(mResourceId, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.messageView = (TextView) view.findViewById(R.id.message_first_part);

            view.setTag(viewHolder);

        }

        viewHolder = (ViewHolder) view.getTag();

        // With a null message the TextView is cleared, so a recycled view does not keep the
        // previous row's text.
        if (mMessage != null) {
            viewHolder.messageView.setText(mMessage);
        } else {
            viewHolder.messageView.setText("");
        }

        return view;
    }

    /**
     * No divider is drawn after this row.
     */
    @Override
    public boolean hasDivider() {
        return false;
    }

    private class ViewHolder {
        TextView messageView;
    }
}

package com.pelvador.craze.widgets;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A watch page holding one ActionView: an icon with a label. Tapping it calls the listener.
 */
public class ActionFragment extends Fragment {

    private static final String EXTRA_ICON = "icon";
    private static final String EXTRA_LABEL = "label";

    public interface Listener {
        void onActionPerformed();
    }

    /**
     * The listener is held by this instance only, so a page rebuilt by the system has none.
     */
    private Listener mListener;

    /**
     * drawableRes and stringRes are resource ids for the icon and the label.
     */
    public static Fragment create(int drawableRes, int stringRes, Listener listener) {
        ActionFragment fragment = new ActionFragment();
        fragment.mListener = listener;

        Bundle args = new Bundle();
        args.putInt(EXTRA_ICON, drawableRes);
        args.putInt(EXTRA_LABEL, stringRes);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionView actionView = new ActionView(getActivity(), null);
        actionView.setIcon(getArguments().getInt(EXTRA_ICON));
        actionView.setLabel(getArguments().getInt(EXTRA_LABEL));
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onActionPerformed();
                }
            }
        });

        return actionView;
    }
}

/*
 * Renders a single page of the splash pager, chosen by the page number stored in the fragment's
 * arguments. Page 0 shows the app name in a custom font inside a shimmering container; tapping it
 * asks the parent SplashFragment to advance to page 1. Any page n from 1 upward shows a title, an
 * image and a text, each taken at index n - 1, so page 1 uses the first entry.
 */
package com.pelvador.craze.splash;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.facebook.shimmer.ShimmerFrameLayout;

public class SplashHeaderFragment extends Fragment {
    /**
     * The argument key for the page number this fragment represents.
     */
    private static final String ARG_PAGE = "page";

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPage;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static SplashHeaderFragment newInstance(int page) {
        SplashHeaderFragment fragment = new SplashHeaderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        // Keeping the page in the arguments lets it survive when the fragment is recreated.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds four images indexed by page - 1, so pages 1 to 4 have a picture; page 5 or higher
     * would throw ArrayIndexOutOfBoundsException.
     */
    private int[] mImageResIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, mPage stays 0 and the front page is shown.
        if (getArguments() != null) {
            mPage = getArguments().getInt(ARG_PAGE);
        }
	    mImageResIds = new int[]{R.drawable.login_screen_1, R.drawable.login_screen_2, R.drawable.login_screen_3, R.drawable.login_screen_4};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

	    if(mPage == 0) {
            view = inflater.inflate(R.layout.fragment_splash_header_front, container, false);

            TextView appNameTextView = (TextView) view.findViewById(R.id.app_name);
            Typeface myTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/jaapokki-regular.ttf");
            appNameTextView.setTypeface(myTypeFace);
            ShimmerFrameLayout container2;
            container2 = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_view_container);
            container2.setDuration(2200);
            container2.startShimmerAnimation();

            container2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This cast needs the fragment to be hosted by a SplashFragment, and it throws
                    // otherwise.
                    final SplashFragment parentFragment = (SplashFragment)getParentFragment();
                    parentFragment.onWhyCrazeClick();
                }
            });

        } else {
            view = inflater.inflate(R.layout.fragment_splash_header, container, false);

            TextView t1 = (TextView) view.findViewById(R.id.top_text);
            // Page 2 reads index 1 of both string arrays and of mImageResIds, so all three must
            // have entries for every page after the first.
            t1.setText(getResources().getStringArray(R.array.splash_title)[mPage - 1]);

            ImageView image = (ImageView)view.findViewById(R.id.picture);
            image.setImageResource(mImageResIds[mPage - 1]);

            TextView t2 = (TextView) view.findViewById(R.id.bottom_text);
            t2.setText(getResources().getStringArray(R.array.splash_text)[mPage - 1]);
        }
        return view;
    }
}

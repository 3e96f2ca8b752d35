/*
 * Supplies a view pager with two header pages in a fixed order: an empty placeholder at index 0
 * and the create-event main header at index 1. The constructor builds both fragments once, and
 * getItem hands back those same instances, so the category setters reach the page the pager shows.
 * The main page is set up from the category when one is given. When the category is null, it is
 * set up from the background image views alone.
 */
package com.pelvador.craze.createevent;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.ImageView;

import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.event.BaseEventHeaderFragment;
import com.pelvador.craze.event.EventHeaderEmptyFragment;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

public class CreateEventHeaderFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter{

	/**
	 * Index of the main header in fragments. It is valid only because the constructor adds the
	 * empty fragment first.
	 */
	private static final int MAIN_FRAGMENT = 1;

	private ArrayList<BaseEventHeaderFragment> fragments = null;
	
	public CreateEventHeaderFragmentAdapter(FragmentManager fm, CategoryWrapper category, ImageView backgroundImageView, ImageView backgroundBlurredImageView) {
		super(fm);
		this.fragments = new ArrayList<BaseEventHeaderFragment>();
		
		BaseEventHeaderFragment emptyFragment = new EventHeaderEmptyFragment();
		this.fragments.add(emptyFragment);
		//Create the main fragment
		CreateEventHeaderMainFragment mainFragment = new CreateEventHeaderMainFragment();
		if (category != null) {
			mainFragment.initializeWithCategory(backgroundImageView, backgroundBlurredImageView, category.getTileImageUrl(), category.getName());
		} else {
			mainFragment.initializeWithoutCategory(backgroundImageView, backgroundBlurredImageView);
		}
		this.fragments.add(mainFragment);
	}	

	/**
	 * Re-runs the main page's setup on the existing instance without adding pages. A null category
	 * returns it to the pick-a-category state, which shows the next time its view is created.
	 */
	public void reinitializeCategoryFragment(CategoryWrapper category, ImageView backgroundImageView, ImageView backgroundBlurredImageView) {
		
		CreateEventHeaderMainFragment mainFragment = (CreateEventHeaderMainFragment) this.fragments.get(MAIN_FRAGMENT);
		
		if (category != null) {
			mainFragment.initializeWithCategory(backgroundImageView, backgroundBlurredImageView, category.getTileImageUrl(), category.getName());
		} else {
			mainFragment.initializeWithoutCategory(backgroundImageView, backgroundBlurredImageView);
		}		
	}
	
	/**
	 * The listener is stored on the fragment and attached only when the fragment next creates its
	 * view, so call this before the page is displayed.
	 */
	public void setCategoryOnClickListener(View.OnClickListener categoryListener) {				
		CreateEventHeaderMainFragment mainFrgment = (CreateEventHeaderMainFragment) this.getItem(MAIN_FRAGMENT);
		mainFrgment.setCategoryOnClickListener(categoryListener);
	}

	public void setCategory(CategoryWrapper category) {
		
		CreateEventHeaderMainFragment mainFrgment = (CreateEventHeaderMainFragment) this.getItem(MAIN_FRAGMENT);
		mainFrgment.setCategory(category);
	}
	
	@Override
	public Fragment getItem(int position) { 
		return (Fragment)this.fragments.get(position);
	}

	@Override
	public int getCount() {
		return this.fragments.size();
	}

	@Override
	public int getIconResId(int index) {
		return 0;
	}	
}

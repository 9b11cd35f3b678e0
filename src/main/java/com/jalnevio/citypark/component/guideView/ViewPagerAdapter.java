/*
 * Supplies a fixed list of pages to a ViewPager. When a page that is an ImageView is created, it
 * gets the image from pics at the same index.
 */
package com.jalnevio.citypark.component.guideView;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * 引导页适配器
 */
public class ViewPagerAdapter extends PagerAdapter {

	/** 引导页视图 */
	private List<View> views;
	/** 引导图片 */
	private int[] pics;

	public ViewPagerAdapter(List<View> views, int[] pics, Activity activity) {
		this.views = views;
		this.pics = pics;
	}

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so identity decides which view belongs to
		// a page.
		return view == object;
	}

	// 页面创建时才设置图片
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		if (view instanceof ImageView) {
			((ImageView) view).setImageResource(pics[position]);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing the view lets the same View be added again later, because a view can have only
		// one parent.
		container.removeView((View) object);
	}
}

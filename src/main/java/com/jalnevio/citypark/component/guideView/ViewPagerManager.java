/*
 * Builds a four-page guide ViewPager from the pics drawables and keeps a row of dot indicators in
 * step with the selected page. Progress is reported through GuideLinstener: onLastPage when the
 * last page is selected, onLastClick when its image is tapped, and onEnd when a drag starts on it.
 * gl is used without a check, so setOnGuide must be called before the user can reach those events.
 */
package com.jalnevio.citypark.component.guideView;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnevio.citypark.R;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerManager implements View.OnClickListener, ViewPager.OnPageChangeListener {
	
	/** 事件流程 */
	private GuideLinstener gl;
	
	/**
	 * 引导页
	 */
	private ViewPagerAdapter vpAdapter;
	/** 引导图片数组 */
	private static final int pics[] = {R.drawable.guide_slide1,
									   R.drawable.guide_slide2,
									   R.drawable.guide_slide3,
									   R.drawable.guide_slide4};

	private List<View> views;
	private ViewPager vp;
	/** 底部小点图片 */
	private ImageView[] dots;
	
	/** 当前页面Index */
	private int currentIndex;
	
	/** 当前页面  */
	private int currentPageIndex;
	
	private Activity currentAcitivity;
	
	public ViewPagerManager(Activity cm, int ViewpagerID){
		currentAcitivity = cm;
		views = new ArrayList<View>();
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// 初始化引导页视图列表
		for (int i = 0; i < pics.length; i++) {
			ImageView iv = new ImageView(currentAcitivity);
			iv.setLayoutParams(mParams);
			
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			
			views.add(iv);
			
			// Only the last image gets a click listener. gl is read at click time, so setting the
			// listener after construction still works.
			if (i == pics.length - 1) {
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gl.onLastClick();
					}
				});
			}
		}
		
		// 初始化adapter
		vp = (ViewPager) currentAcitivity.findViewById(ViewpagerID);
		vpAdapter = new ViewPagerAdapter(views, pics, currentAcitivity);
		vp.setAdapter(vpAdapter);
		// 绑定回调
		vp.setOnPageChangeListener(this);
		vp.setOnClickListener(this);
		// 初始化底部小点
		initDots();
	}
	
	/**
	 * 设置初始选择图标
	 */
	private void initDots() {
		// The dots layout must already hold at least pics.length ImageView children; each dot's
		// tag stores its index.
		LinearLayout dotsll = (LinearLayout) currentAcitivity.findViewById(R.id.guidpager_dots);

		dots = new ImageView[pics.length];
		// 循环取得小点图片
		for (int i = 0; i < pics.length; i++) {
			dots[i] = (ImageView) dotsll.getChildAt(i);
			dots[i].setEnabled(true);
			dots[i].setOnClickListener(this);
			dots[i].setTag(i);// 设置位置tag，方便取出与当前位置对应
			dots[i].setVisibility(View.VISIBLE);
		}

		currentIndex = 0;
		// A disabled dot marks the selected page, so dot 0 starts out selected.
		dots[currentIndex].setEnabled(false);// 选中状态
	}

	/**
	 * 设置当前view
	 * 
	 * @param position
	 */
	private void setCurView(int position) {

		// A position of pics.length or more ends the guide through onEnd instead of paging. For
		// example, 4 with four pictures triggers onEnd, and negative positions are ignored.
		if (position >= pics.length) {
			gl.onEnd();
			return;
		} else if (position < 0) {
			return;
		}

		vp.setCurrentItem(position);
	}

	/**
	 * 设置当前的小点的位置
	 * 
	 * @param positon
	 */
	private void setCurDot(int positon) {
		// Out-of-range positions and the current position are ignored. Moving from 0 to 2 disables
		// dot 2, re-enables dot 0 and sets currentIndex to 2.
		if (positon < 0 || positon > pics.length - 1 || currentIndex == positon) {
			return;
		}

		dots[positon].setEnabled(false);
		dots[currentIndex].setEnabled(true);

		currentIndex = positon;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		// On the last page (index 3), any drag start fires onEnd, including a swipe back toward
		// page 2.
		if (currentPageIndex >= pics.length-1 && state == ViewPager.SCROLL_STATE_DRAGGING) {
			gl.onEnd();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		setCurDot(position);
		// currentPageIndex is updated after the dot, so onPageScrollStateChanged sees the newly
		// selected page.
		currentPageIndex = position;
        if (currentPageIndex == pics.length-1) {
			gl.onLastPage();
        }
	}

	/**
	 * 设置滑动或者点击事件回调
	 * @param GLinput
	 */
	public void setOnGuide(GuideLinstener GLinput) {
		gl = GLinput;
	}
	
	@Override
	public void onClick(View v) {
	}

	public void clearImages() {
		// An already-cleared list returns early. Otherwise every image is released and the list
		// emptied before the garbage collector is requested twice.
		if (views == null || views.size() == 0) {
			return;
		}
		for (int i = 0; i < views.size(); i++) {
			((ImageView) views.get(i)).setImageBitmap(null);
		}
		views.clear();
		System.gc();
		System.gc();
	}
	
	/**
	 * 流程回调 
	 */
	public interface GuideLinstener{
		/** 流程结束回调 */
		public void onEnd();
		/** 到最后一页 */
		public void onLastPage();
		/** 点击最后一页 */
		public void onLastClick();
	}
	
}

/*
 * A 3x3 touch pattern pad with points numbered 0 to 8 row by row. A stroke collects the points the
 * finger enters. Lifting the finger turns them into a digit string in loginPWD and reports it
 * through OnPanelListener. In set mode (ifSave), firstPWD carries the first entry across strokes
 * until a second entry, matching or not, clears it; otherwise each valid stroke is a login
 * attempt. onDraw reads the same points list to show the pattern.
 */
package com.jalnevio.citypark.component.fingerPasswordBoard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码面板
 */
public class FingerPasswordKeyBoardView extends View {

	/** 是否为设置密码 */
	public boolean ifSave = false;
	/** 错误提示 */
	public String ErrorText = "";

	private OnPanelListener listener;
	/** 本次连接的点（0-8） */
	private List<Integer> points = new ArrayList<Integer>();
	/** 最后一次输入的密码 */
	private String loginPWD = "";
	/** 设置密码时第一次输入的密码 */
	private String firstPWD = null;

	/**
	 * Last touch position, used to draw the line from the last point to the finger while dragging
	 * is true.
	 */
	private float fingerX;
	private float fingerY;
	private boolean dragging = false;

	private Paint pointPaint;
	private Paint selectedPaint;
	private Paint linePaint;

	public FingerPasswordKeyBoardView(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointPaint.setColor(Color.rgb(200, 200, 200));
		selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedPaint.setColor(Color.rgb(33, 150, 243));
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.rgb(33, 150, 243));
		linePaint.setStrokeWidth(4 * density);
	}

	public String getLoginPWD() {
		return loginPWD;
	}

	public void setOnPanelListener(OnPanelListener listener) {
		this.listener = listener;
	}

	// 宽度撑满，高度与宽度相同
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Keeps the view square. The width comes from the spec, or from the screen width when the
		// spec is unspecified or zero, and a smaller given height shrinks it: width 1080 with
		// height 800 gives 800 by 800.
		int size = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || size == 0) {
			size = getResources().getDisplayMetrics().widthPixels;
		}
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && height > 0 && height < size) {
			size = height;
		}
		setMeasuredDimension(size, size);
	}

	/** 每格边长 */
	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int index) {
		float cell = cellSize();
		// The grid is centred in the view. In a 300 by 300 view the cell is 100, so index 4 sits
		// at 150,150 and index 5 at 250,150.
		return (getWidth() - cell * 3) / 2 + cell * (index % 3 + 0.5f);
	}

	private float centerY(int index) {
		float cell = cellSize();
		return (getHeight() - cell * 3) / 2 + cell * (index / 3 + 0.5f);
	}

	/** 手指下的点，没有返回 -1 */
	private int pointAt(float x, float y) {
		// The hit radius of 0.35 cells is larger than the drawn dot of 0.2 cells but under half a
		// cell, so at most one point can match a position.
		float radius = cellSize() * 0.35f;
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX(i);
			float dy = y - centerY(i);
			if (dx * dx + dy * dy <= radius * radius) {
				return i;
			}
		}
		return -1;
	}

	private void addPoint(float x, float y) {
		int index = pointAt(x, y);
		// Each point is added once. A fast move that never samples inside a point's circle does
		// not add it, even when the line crosses that point.
		if (index >= 0 && !points.contains(index)) {
			points.add(index);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new stroke discards the previous pattern, which otherwise stays on screen
				// after ACTION_UP.
				points.clear();
				dragging = true;
				fingerX = x;
				fingerY = y;
				addPoint(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				fingerX = x;
				fingerY = y;
				addPoint(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				dragging = false;
				invalidate();
				onStrokeEnd();
				break;
		}
		return true;
	}

	// 一笔结束：校验并回调
	private void onStrokeEnd() {
		StringBuilder sb = new StringBuilder();
		for (Integer p : points) {
			sb.append(p);
		}
		// Digits are in touch order, so points 0, 1, 2, 5 give 0125. onPointDragUp receives this
		// value before any check.
		loginPWD = sb.toString();
		if (listener != null) {
			listener.onPointDragUp(this);
		}
		// Fewer than four points is an error in either mode and leaves firstPWD unchanged, so in
		// set mode a short second stroke keeps the first entry.
		if (points.size() < 4) {
			ErrorText = "至少连接4个点，请重新输入";
			if (listener != null) {
				listener.onPWDError(this);
			}
		} else if (ifSave) {
			if (firstPWD == null) {
				firstPWD = loginPWD;
				if (listener != null) {
					listener.onPWDSet(this);
				}
			} else if (firstPWD.equals(loginPWD)) {
				firstPWD = null;
				if (listener != null) {
					listener.onPWDSetAgain(this);
				}
			} else {
				// 两次不一致，重新开始设置
				firstPWD = null;
				// A mismatch resets firstPWD, so the next valid stroke is taken as a new first
				// entry.
				ErrorText = "两次输入不一致，请重新设置";
				if (listener != null) {
					listener.onPWDError(this);
				}
			}
		} else if (listener != null) {
			listener.onLogin(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = cellSize();
		// 连线
		for (int i = 1; i < points.size(); i++) {
			int a = points.get(i - 1);
			int b = points.get(i);
			canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), linePaint);
		}
		if (dragging && !points.isEmpty()) {
			int last = points.get(points.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint);
		}
		// 九个点
		for (int i = 0; i < 9; i++) {
			// Dots are drawn after the lines so that they cover the line ends; selected points use
			// the blue paint.
			Paint paint = points.contains(i) ? selectedPaint : pointPaint;
			canvas.drawCircle(centerX(i), centerY(i), cell * 0.2f, paint);
		}
	}

	/**
	 * 面板事件回调
	 */
	public interface OnPanelListener {
		/** 第二次输入一致，密码设置完成 */
		public void onPWDSetAgain(FingerPasswordKeyBoardView tlv);
		/** 第一次输入密码 */
		public void onPWDSet(FingerPasswordKeyBoardView tlv);
		/** 输入错误，见 ErrorText */
		public void onPWDError(FingerPasswordKeyBoardView tlv);
		/** 手指抬起 */
		public void onPointDragUp(FingerPasswordKeyBoardView tlv);
		/** 输入登录密码 */
		public void onLogin(FingerPasswordKeyBoardView tlv);
	}
}

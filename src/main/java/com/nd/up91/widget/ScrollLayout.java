/*
 * Lays out its children side by side, each as wide as the container, and shows one at a time by
 * scrolling. Touch handling turns a long enough horizontal swipe into a page change, and a left
 * swipe on the last page calls the listener instead.
 */
package com.nd.up91.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 横向分页容器：子视图并排，每页一屏宽，左右滑动翻页；在最后一页继续左滑时通知监听者。
 */
public class ScrollLayout extends ViewGroup {

	public interface IEndScrollListener {
		public void onEndScroll();
	}

	private IEndScrollListener endScrollListener;
	private int currentPage = 0;
	private float downX;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEndScrollListener(IEndScrollListener listener) {
		this.endScrollListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each child gets the container's own measure specs, so every page can be as large as
			// the container.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans x from i times width to (i+1) times width; with a width of 480, the
			// third child starts at 960.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Applying the scroll again keeps the current page in view after a size change.
		scrollTo(currentPage * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting every event means the children never receive touches, clicks included.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// A swipe counts when it covers a quarter of the page width.
			float distance = event.getX() - downX;
			// Example: on a view 480 pixels wide the threshold is 120, so a drag from x 300 to x
			// 20, a distance of -280, moves to the next page.
			if (distance < -getWidth() / 4f) {
				if (currentPage < getChildCount() - 1) {
					snapToPage(currentPage + 1);
				} else if (endScrollListener != null) {
					endScrollListener.onEndScroll();
				}
			} else if (distance > getWidth() / 4f && currentPage > 0) {
				snapToPage(currentPage - 1);
			}
			break;
		}
		return true;
	}

	private void snapToPage(int page) {
		currentPage = page;
		// The jump is immediate, with no animation.
		scrollTo(page * getWidth(), 0);
	}
}

/*
 * Builds a vertical timeline in which each row lays three views side by side, with widths shared
 * by weight and the middle column as tall as its row. Callers set weights and dp spacings, wrap
 * each view with the matching wrap method, then pass the items to setItems.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 时间轴：每行三列（时间、节点、内容），列间距单位为 dp；节点列至少是节点与其间距的宽度，
 * 其余宽度按权重分配，节点列与行同高，使连线连到下一行。
 */
public class TimeLineView extends LinearLayout {

	private int leftWeight = 1, middleWeight = 1, rightWeight = 1;
	/**
	 * Horizontal padding in dp on both sides of a wrapped view. It is read at wrap time, so set it
	 * before calling the wrap methods.
	 */
	private int leftSpacing, middleSpacing, rightSpacing;

	public TimeLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setColumnWeights(int left, int middle, int right) {
		leftWeight = left;
		middleWeight = middle;
		rightWeight = right;
	}

	public void setLeftSpacing(int dp) {
		leftSpacing = dp;
	}

	public void setMiddleSpacing(int dp) {
		middleSpacing = dp;
	}

	public void setRightSpacing(int dp) {
		rightSpacing = dp;
	}

	public View wrapLeftView(Context context, View view) {
		return wrap(context, view, leftSpacing);
	}

	public View wrapMiddleView(Context context, View view) {
		return wrap(context, view, middleSpacing);
	}

	public View wrapRightView(Context context, View view) {
		return wrap(context, view, rightSpacing);
	}

	private View wrap(Context context, View view, int spacingDp) {
		FrameLayout frame = new FrameLayout(context);
		int px = (int) (spacingDp * getResources().getDisplayMetrics().density);
		frame.setPadding(px, 0, px, 0);
		frame.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return frame;
	}

	public void setItems(ArrayList<TimeLineItem> items) {
		removeAllViews();
		for (TimeLineItem item : items) {
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(HORIZONTAL);
			row.addView(item.leftView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, leftWeight));
			// The middle column keeps its content width and adds its weight's share of the
			// leftover width. In a 400 px row with weights 1,1,1 and a 40 px node, the 360 px left
			// over is split three ways, giving 120, 160 and 120 px. MATCH_PARENT height stretches
			// the node to the row.
			row.addView(item.middleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, middleWeight));
			row.addView(item.rightView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, rightWeight));
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}

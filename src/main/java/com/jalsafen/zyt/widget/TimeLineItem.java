/*
 * Holds one timeline row's three views for TimeLineView.setItems to lay out.
 */
package com.jalsafen.zyt.widget;

import android.view.View;

/**
 * 时间轴的一行：左（时间）、中（节点）、右（内容）三个视图。
 */
public class TimeLineItem {

	public View leftView;
	public View middleView;
	public View rightView;
}

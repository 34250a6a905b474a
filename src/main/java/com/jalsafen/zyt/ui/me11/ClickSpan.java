/*
 * Makes a piece of text clickable and passes each click, with the clicked widget, to the listener
 * given at construction.
 */
package com.jalsafen.zyt.ui.me11;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 可点击的文字片段，点击时交给给定的监听器。
 */
public class ClickSpan extends ClickableSpan {

	private final View.OnClickListener listener;

	public ClickSpan(View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View widget) {
		listener.onClick(widget);
	}
}

/*
 * Shows one withdrawal record as a vertical timeline of steps. onCreate reads the OrderDetail
 * passed as the "bean" extra, picks the steps from its status, accounted, payStatus and
 * riskTriggered fields, and builds each step with buildItem. buildItem assembles a TimeLineItem
 * from three columns: a left cell, a middle marker chosen by type, and a right panel filled by
 * buildRightNode according to status and step id. withdrawInfo must be assigned before any
 * buildItem call, because buildRightNode reads it. The finished list is handed to
 * TimeLineView.setItems.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.OrderDetail;
import com.jalsafen.zyt.widget.TimeLineView;
import com.jalsafen.zyt.widget.TimeLineItem;

import java.util.ArrayList;

public class SelfHelpOrderDetail extends Activity implements View.OnClickListener {

	private TimeLineItem currentItem;
	private TimeLineView timeLineView;
	private OrderDetail withdrawInfo;

	/**
	 * Clears the text of the date label in the inflated left cell, whatever date is passed, and
	 * wraps the cell through timeLineView.
	 */
	private View buildHeadNode(final String date) {
		View view = LayoutInflater.from(this).inflate(R.layout.time_line_left, null);
		TextView textView = (TextView) view.findViewById(R.id.date);
		textView.setText("");
		return this.timeLineView.wrapLeftView(this, view);
	}

	/**
	 * Fills the right panel's rows according to withdrawInfo.status and the step id. Step "1"
	 * looks the same for all three statuses: amount, arrival amount and fee rows plus
	 * launchRemark. Under INIT, steps "2" and "3" keep the layout's default visibility and text.
	 */
	private View buildRightNode(final String desc, final String id, final int type) {
		View view = LayoutInflater.from(this).inflate(R.layout.time_line_right, null);
		final TextView text = (TextView) view.findViewById(R.id.title);
		text.setText(desc);
		if ("SUCCESS".equals(withdrawInfo.status)) {
			if ("1".equals(id)) {
				view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin2).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3_title).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3_value).setVisibility(View.VISIBLE);
				TextView titleLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
				titleLin1.setText("提现额度:");
				TextView titleLin2 = (TextView) view.findViewById(R.id.time_line_right_lin2_title);
				titleLin2.setText("到帐金额:");
				TextView titleLin3 = (TextView) view.findViewById(R.id.time_line_right_lin3_title);
				titleLin3.setText("手续费:");
				TextView valueLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_value);
				valueLin1.setText("¥ " + withdrawInfo.amount);
				TextView valueLin2 = (TextView) view.findViewById(R.id.time_line_right_lin2_value);
				valueLin2.setText("¥ " + withdrawInfo.arrivalAmount);
				TextView valueLin3 = (TextView) view.findViewById(R.id.time_line_right_lin3_value);
				valueLin3.setText("¥ " + withdrawInfo.fee);
				TextView titleLin4 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
				titleLin4.setText(withdrawInfo.launchRemark);
			} else if ("2".equals(id)) {

				view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);
				TextView titleLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
				titleLin1.setText("预计出款时间:");
				TextView valueLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_value);
				valueLin1.setText(withdrawInfo.expectedPayTime);
				TextView titleLin4 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
				titleLin4.setText(withdrawInfo.confirmRemark);
			} else if ("3".equals(id)) {
				// SEND and SUCCESS show a fixed line with payRemark. Any other payStatus makes row
				// 1 visible; when payRemark is empty it also hides rows 2 and 3 and the remark
				// row.
				if ("SEND".equals(withdrawInfo.payStatus) || "SUCCESS".equals(withdrawInfo.payStatus)) {
					view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);
					TextView titleLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
					titleLin1.setText("请查询是否到帐。");
					TextView titleLin4 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
					titleLin4.setText(withdrawInfo.payRemark);

				} else {
					view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);
					if (TextUtils.isEmpty(withdrawInfo.payRemark)) {
						view.findViewById(R.id.time_line_right_lin2).setVisibility(View.GONE);
						view.findViewById(R.id.time_line_right_lin3).setVisibility(View.GONE);
						view.findViewById(R.id.time_line_right_lin4_title).setVisibility(View.GONE);
					}
					TextView titleLin4 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
					titleLin4.setText(withdrawInfo.payRemark);

				}
			}
		} else if ("INIT".equals(withdrawInfo.status)) {
			if ("1".equals(id)) {
				view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin2).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3_title).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3_value).setVisibility(View.VISIBLE);
				TextView titleLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
				titleLin1.setText("提现额度:");
				TextView titleLin2 = (TextView) view.findViewById(R.id.time_line_right_lin2_title);
				titleLin2.setText("到帐金额:");
				TextView titleLin3 = (TextView) view.findViewById(R.id.time_line_right_lin3_title);
				titleLin3.setText("手续费:");
				TextView valueLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_value);
				valueLin1.setText("¥ " + withdrawInfo.amount);
				TextView valueLin2 = (TextView) view.findViewById(R.id.time_line_right_lin2_value);
				valueLin2.setText("¥ " + withdrawInfo.arrivalAmount);
				TextView valueLin3 = (TextView) view.findViewById(R.id.time_line_right_lin3_value);
				valueLin3.setText("¥ " + withdrawInfo.fee);
				TextView titleLin4 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
				titleLin4.setText(withdrawInfo.launchRemark);
			} else if ("2".equals(id)) {

			} else if ("3".equals(id)) {

			}
		} else if ("FAILED".equals(withdrawInfo.status)) {
			if ("1".equals(id)) {
				view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin2).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3_title).setVisibility(View.VISIBLE);
				view.findViewById(R.id.time_line_right_lin3_value).setVisibility(View.VISIBLE);
				TextView titleLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
				titleLin1.setText("提现额度:");
				TextView titleLin2 = (TextView) view.findViewById(R.id.time_line_right_lin2_title);
				titleLin2.setText("到帐金额:");
				TextView titleLin3 = (TextView) view.findViewById(R.id.time_line_right_lin3_title);
				titleLin3.setText("手续费:");
				TextView valueLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_value);
				valueLin1.setText("¥ " + withdrawInfo.amount);
				TextView valueLin2 = (TextView) view.findViewById(R.id.time_line_right_lin2_value);
				valueLin2.setText("¥ " + withdrawInfo.arrivalAmount);
				TextView valueLin3 = (TextView) view.findViewById(R.id.time_line_right_lin3_value);
				valueLin3.setText("¥ " + withdrawInfo.fee);
				TextView titleLin4 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
				titleLin4.setText(withdrawInfo.launchRemark);
			} else if ("2".equals(id)) {

				view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);
				TextView titleLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
				titleLin1.setText("预计出款时间:");
				TextView valueLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_value);
				valueLin1.setText(withdrawInfo.expectedPayTime);
				TextView titleLin4 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
				titleLin4.setText(withdrawInfo.confirmRemark);
			} else if ("3".equals(id)) {
				// type is read only here. The step-3 panel is filled only for type 3, which
				// onCreate passes when riskTriggered is "true".
				if (3 == type) {
					view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);
					TextView titleLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
					titleLin1.setText("您的提现出款和手续费已推回你的账户");
					TextView titleLin4 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
					titleLin4.setText(withdrawInfo.refundRemark);
				}
			} else if ("4".equals(id)) {
				view.findViewById(R.id.time_line_right_lin1).setVisibility(View.VISIBLE);
				TextView titleLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_title);
				titleLin1.setText("提现失败 :");
				TextView valueLin1 = (TextView) view.findViewById(R.id.time_line_right_lin1_value);
				valueLin1.setText(withdrawInfo.failReason);
				TextView titleLin4 = (TextView) view.findViewById(R.id.time_line_right_lin4_title);
				titleLin4.setText(withdrawInfo.failRemark);
			}
		}

		return this.timeLineView.wrapRightView(this, view);
	}

	/**
	 * type picks the marker icon, with 2 and 4 sharing one drawable; other values keep the
	 * layout's default. top and bottom hide the connector above or below the marker, and
	 * visible=false hides the marker itself.
	 */
	private View buildMiddleNode(boolean visible, boolean top, boolean bottom, int type) {
		View view = LayoutInflater.from(this).inflate(R.layout.time_line_middle, null);
		if (1 == type) {
			((ImageView) view.findViewById(R.id.node)).setBackgroundResource(R.drawable.icon_faqi);
		} else if (2 == type) {
			((ImageView) view.findViewById(R.id.node)).setBackgroundResource(R.drawable.icon_shibai);
		} else if (3 == type) {
			((ImageView) view.findViewById(R.id.node)).setBackgroundResource(R.drawable.icon_guize);
		} else if (4 == type) {
			((ImageView) view.findViewById(R.id.node)).setBackgroundResource(R.drawable.icon_shibai);
		}
		if (!visible) {
			view.findViewById(R.id.node).setVisibility(View.INVISIBLE);
		}
		if (top) {
			view.findViewById(R.id.top).setVisibility(View.INVISIBLE);
		}
		if (bottom) {
			view.findViewById(R.id.bottom).setVisibility(View.INVISIBLE);
		}
		return this.timeLineView.wrapMiddleView(this, view);
	}

	/**
	 * Each call replaces currentItem, so the field only ever holds the most recently built step.
	 */
	private TimeLineItem buildItem(boolean hideTop, boolean hideBottom, String timeDesc, String desc, String step,
			int type) {
		this.currentItem = new TimeLineItem();
		final View leftNode = buildHeadNode(timeDesc);
		this.currentItem.leftView = leftNode;
		// The marker shows only for a non-empty timeDesc; every call in onCreate passes "000", so
		// all markers show.
		final View middleNode = buildMiddleNode(timeDesc != null && !timeDesc.equals(""), hideTop, hideBottom, type);
		this.currentItem.middleView = middleNode;
		final View rightNode = buildRightNode(desc, step, type);
		this.currentItem.rightView = rightNode;

		return this.currentItem;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_line);
		this.timeLineView = (TimeLineView) findViewById(R.id.timeLineView_1);
		// setLeftSpacing and setRightSpacing are each called twice here; the later values, 15 and
		// 15, are the ones applied last.
		this.timeLineView.setColumnWeights(4, 1, 25);
		this.timeLineView.setLeftSpacing(11);
		this.timeLineView.setLeftSpacing(15);
		this.timeLineView.setMiddleSpacing(13);
		this.timeLineView.setRightSpacing(9);
		this.timeLineView.setRightSpacing(15);
		((TextView) findViewById(R.id.main_head_title)).setText("自助提现详情");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		ArrayList<TimeLineItem> dataSet = new ArrayList<TimeLineItem>();

		// Must come before the buildItem calls below, since buildRightNode dereferences
		// withdrawInfo.
		withdrawInfo = (OrderDetail) getIntent().getSerializableExtra("bean");

		// The first step hides its top connector and the last hides its bottom one, so the line
		// runs only between steps. SUCCESS gives three steps (1,2,3) and FAILED gives three or
		// four (1,2,optional 3,4). INIT gives one step with both connectors hidden, and any other
		// status leaves the timeline empty.
		if ("SUCCESS".equals(withdrawInfo.status)) {

			dataSet.add(buildItem(true, false, "000", "自助提现已发起", "1", 1));

			if ("true".equals(withdrawInfo.accounted)) {
				dataSet.add(buildItem(false, false, "000", "系统确认完成 (入账成功)", "2", 1));
			} else {
				dataSet.add(buildItem(false, false, "000", "系统确认完成 (入账失败)", "2", 4));
			}

			// SEND or SUCCESS and WAIT or DOING use the type 1 marker; any other payStatus gets
			// type 2.
			if ("SEND".equals(withdrawInfo.payStatus) || "SUCCESS".equals(withdrawInfo.payStatus)) {
				dataSet.add(buildItem(false, true, "000", "已出款", "3", 1));
			} else if ("WAIT".equals(withdrawInfo.payStatus) || "DOING".equals(withdrawInfo.payStatus)) {
				dataSet.add(buildItem(false, true, "000", "处理中", "3", 1));
			} else {
				dataSet.add(buildItem(false, true, "000", "未出款", "3", 2));
			}
		} else if ("INIT".equals(withdrawInfo.status)) {

			dataSet.add(buildItem(true, true, "000", "自助提现已发起", "1", 1));
		} else if ("FAILED".equals(withdrawInfo.status)) {
			dataSet.add(buildItem(true, false, "000", "自助提现已发起", "1", 1));

			if ("true".equals(withdrawInfo.accounted)) {
				dataSet.add(buildItem(false, false, "000", "系统确认完成 (入账成功)", "2", 1));
				// Step 3 appears only when the record was accounted and riskTriggered is "true";
				// it is built with type 3, which buildRightNode needs before it fills the panel.
				if ("true".equals(withdrawInfo.riskTriggered)) {
					dataSet.add(buildItem(false, false, "000", "触发风控规则", "3", 3));
				}
			} else {
				dataSet.add(buildItem(false, false, "000", "系统确认完成 (入账失败)", "2", 4));
			}
			dataSet.add(buildItem(false, true, "000", "自助提现失败", "4", 4));
		}

		timeLineView.setItems(dataSet);

	}
}

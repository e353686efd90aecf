/*
 * Shows a dialog built from one inflated layout that holds a message line and three button rows,
 * and setType decides which row is visible. The cancel and know buttons only dismiss the dialog.
 * The confirm and buy buttons both invoke the supplied Callback first and then dismiss. setContent
 * and setType return the dialog, so they can be chained before show().
 */
package com.telveza.vrhouse.capture.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telveza.vrhouse.capture.R;

public class CostDialog extends Dialog {
	private LinearLayout type1;
	private LinearLayout type2;
	private LinearLayout type3;
	private TextView content;
	/**
	 * Package-private. It is called on confirm and buy clicks, and the call comes before
	 * dismissal.
	 */
	Callback callback;

	public CostDialog(Context context, Callback callback) {
		super(context, R.style.CustomDialog);
		this.callback = callback;
		// The views are inflated and bound here, so setContent and setType can be used right after
		// construction.
		setCustomDialog();
	}

	private void setCustomDialog() {
		View mView = LayoutInflater.from(getContext()).inflate(
				R.layout.layout_cost_dialog, null);
		type1 = (LinearLayout) mView.findViewById(R.id.dialog_cost_type1);
		type2 = (LinearLayout) mView.findViewById(R.id.dialog_cost_type2);
		type3 = (LinearLayout) mView.findViewById(R.id.dialog_cost_type3);
		content = (TextView) mView.findViewById(R.id.dialog_cost_text);
		// 取消按钮
		mView.findViewById(R.id.dialog_cost_cancel).setOnClickListener(v -> dismiss());
		// 知道了按钮
		mView.findViewById(R.id.dialog_cost_know).setOnClickListener(v -> dismiss());
		// 确认按钮
		mView.findViewById(R.id.dialog_cost_confirm).setOnClickListener(v -> {
			callback.callback();
			dismiss();
		});
		// 立即开通按钮
		mView.findViewById(R.id.dialog_cost_buy).setOnClickListener(v -> {
			callback.callback();
			dismiss();
		});
		// The inflated view becomes the content, so the type rows and text view found above are
		// the ones shown on screen.
		super.setContentView(mView);
	}


	/**
	 * 设置提示内容
	 */
	public CostDialog setContent(String text) {
		content.setText(text);
		return this;
	}


	/**
	 * 设置使用哪个button布局
	 */
	public CostDialog setType(int type) {
		// Any value other than 1, 2 or 3 changes no visibility, and the rows keep whatever the
		// layout or an earlier call set.
		if (type == 1) {
			type1.setVisibility(View.VISIBLE);
			type2.setVisibility(View.GONE);
			type3.setVisibility(View.GONE);
		} else if (type == 2) {
			type1.setVisibility(View.GONE);
			type2.setVisibility(View.VISIBLE);
			type3.setVisibility(View.GONE);
		} else if (type == 3) {
			type1.setVisibility(View.GONE);
			type2.setVisibility(View.GONE);
			type3.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public interface Callback {
		void callback();
	}
}

/*
 * Shows a message with two buttons and reports the press through a Callback: 0 for btn1 and 1 for
 * btn2. The callback receives the dialog itself, and the dialog then cancels itself. Setters
 * change button text and colour, hide btn1 with its divider line, or hide the whole ll_touch row
 * with its middle line. Back-press handling follows the last setCanceledOnTouchOutside value, so
 * outside taps and the back key are enabled or disabled together. The flag string is only stored
 * and returned, which lets a caller tag a dialog and read the tag back inside the callback.
 */
package com.telveza.vrhouse.capture.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telveza.vrhouse.capture.R;

public class RemindDialog extends Dialog implements View.OnClickListener {

    /**
     * Mirrors the last argument given to setCanceledOnTouchOutside, and onBackPressed reads it. It
     * stays true after the one-argument constructor, which never calls that setter.
     */
    boolean mCancelable = true;
    Callback callback;
    private String flag;
    private TextView btn1;
    private TextView btn2;
    private TextView content;
    private View middleView;
    private LinearLayout ll_touch;
    private View lineView;

    /**
     * Leaves callback null, so button clicks only cancel the dialog unless setCallback is called
     * later.
     */
    public RemindDialog(Context context) {
        super(context, R.style.CustomDialog);
        setCustomDialog();
    }

    public RemindDialog(Context context, Callback callback) {
        super(context, R.style.CustomDialog);
        this.callback = callback;
        setCustomDialog();
        // This dispatches to the override below, so it also sets mCancelable to false and the back
        // key is ignored.
        setCanceledOnTouchOutside(false);
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }

    /**
     * 设置是否显示取消按钮
     */
    public void setCancleShow(boolean show) {
        if (show) {
            btn1.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
        } else {
            btn1.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置弹框是否可操作
     */
    public void setNoTouch(boolean noTouch) {
        // True hides both the button row and its middle line, leaving only the message with no
        // button to close the dialog.
        if (noTouch) {
            ll_touch.setVisibility(View.GONE);
            middleView.setVisibility(View.GONE);
        } else {
            ll_touch.setVisibility(View.VISIBLE);
            middleView.setVisibility(View.VISIBLE);
        }
    }

    private void setCustomDialog() {
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.layout_remind_dialog, null);
        ll_touch = (LinearLayout) mView.findViewById(R.id.ll_dialog_touch);
        middleView = mView.findViewById(R.id.dialog_middle_line);
        btn1 = (TextView) mView.findViewById(R.id.dialog_remind_1);
        btn2 = (TextView) mView.findViewById(R.id.dialog_remind_2);
        content = (TextView) mView.findViewById(R.id.dialog_remind_text);
        lineView = mView.findViewById(R.id.line_lv);
        btn2.setOnClickListener(this);
        btn1.setOnClickListener(this);
        super.setContentView(mView);
    }

    /**
     * 设置按钮1的内容
     */
    public void setBtn1Text(String text) {
        btn1.setText(text);
    }

    /**
     * 设置按钮1内容的颜色
     */
    public void setBtn1TextColor(String color) {
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // text it cannot parse.
        btn1.setTextColor(Color.parseColor(color));
    }

    /**
     * 设置按钮2的内容
     */
    public void setBtn2Text(String text) {
        btn2.setText(text);
    }

    /**
     * 设置按钮2内容的颜色
     */
    public void setBtn2TextColor(String color) {
        btn2.setTextColor(Color.parseColor(color));
    }

    /**
     * 设置提示内容
     */
    public RemindDialog setContent(String str) {
        content.setText(str);
        return this;
    }

    @Override
    public void onClick(View view) {
        // The callback runs before cancel(), so it receives the dialog while it is still showing
        // and can read its flag.
        if (view.getId() == R.id.dialog_remind_1) {
            if (callback != null) {
                callback.callback(this, 0);
            }
            // cancel() rather than dismiss() also fires any cancel listener set on the dialog.
            cancel();
        } else if (view.getId() == R.id.dialog_remind_2) {

            if (callback != null) {
                callback.callback(this, 1);
            }
            cancel();

        }

    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        // The superclass call comes first, so the outside-touch setting and the back-key flag are
        // changed together.
        super.setCanceledOnTouchOutside(cancel);
        mCancelable = cancel;
    }

    @Override
    public void onBackPressed() {
        if (mCancelable) {
            super.onBackPressed();
        }
    }

    public interface Callback {
        void callback(RemindDialog dialog, int flag);
    }

}

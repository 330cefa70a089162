/*
 * Builds a horizontal, clickable row with a 24dp icon followed by a label, its background looked
 * up by drawable name through ResourceUtil. Callers fill in the icon and label after construction
 * with setImageResource and setText.
 */
package com.nortavo.platform.definedview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortavo.platform.common.ResourceUtil;

/**
 * 支付页面的支付渠道按钮：图标加名称，选中时背景变色
 */
public class WMPayButton extends LinearLayout {

	private ImageView imageView;
	private TextView textView;

	public WMPayButton(Context context) {
		this(context, null);
	}

	public WMPayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		setBackgroundResource(ResourceUtil.getDrawableId(context, "wm_pay_type_bg"));
		// Converts 8dp to pixels. At density 2.0 this gives 16, and the same value pads the row on
		// every side and separates the label from the icon.
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		imageView = new ImageView(context);
		int size = (int) (24 * getResources().getDisplayMetrics().density);
		addView(imageView, new LayoutParams(size, size));
		textView = new TextView(context);
		textView.setTextColor(0xFF333333);
		textView.setPadding(padding, 0, 0, 0);
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setImageResource(int resId) {
		imageView.setImageResource(resId);
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}
}

/*
 * Shows the in-game payment page, where the user picks one of six channels (Alipay, WeChat,
 * UnionPay, phone card, the platform's own coin, and a second WeChat route) and then pays.
 * onCreate reads the pay request from the intent's "data" extra and hands it to the PayPresenter,
 * builds the portrait or landscape layout, and selects a default channel. Every click is sent back
 * to the presenter, and the presenter calls back through the PayView methods here to show popups,
 * balances, results and the red packet state. The phone card and coin channels open a full-screen
 * popup, and the chosen channel survives a restart through the saved instance state.
 */
package com.nortavo.platform.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.FloatWindow;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.definedview.WMPayButton;
import com.nortavo.platform.pay.center.PaymentCenter;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.presenter.PayPresenter;
import com.nortavo.platform.viewinterface.PayView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 包含支付宝、微信、银联、手机卡等渠道的支付页面
 *
 */
public class WMPayActivity extends WMBaseActivity implements PayView {

    /**
     * The one popup open at a time, either the phone card form or the coin balance form. Each show
     * method dismisses any popup still showing before it builds a new one, and onDestroy dismisses
     * it too.
     */
    private PopupWindow popupWindow;
    /**
     * Struck-through original price line. It is visible only while the red packet is in use.
     */
    private TextView redLineText;
    /**
     * Price after the red packet discount. Its visibility follows redLineText.
     */
    private TextView realAmountText;
    /**
     * Row holding the red packet checkbox and label. setRedPacketVisibility hides it when no red
     * packet can be used.
     */
    private LinearLayout redPacketLayout;
    private CheckBox redPacketCheckBox;
    private TextView redPacketText;
    /**
     * The "next" button. Its click starts the payment through payPresenter.pay(this, true).
     */
    private Button payNextButton;
    /**
     * Filled in onCreate in the LinkedHashMap's insertion order. selectChannel walks it to move
     * the selected highlight.
     */
    private List<WMPayButton> channelButtons = new ArrayList<WMPayButton>();
    /**
     * Phone card face value sent with payByCard. It starts at "10" and is replaced when the user
     * picks a row in the amount list. Being a field, the choice stays when the card popup is
     * opened again.
     */
    private String cardMoney = "10";

    /**
     * Every other method casts presenter to PayPresenter, so this must keep returning that type or
     * those casts throw ClassCastException.
     */
    @Override
    protected BasePresenter createPresenter() {
        return new PayPresenter();
    }

    /**
     * Order matters here. The pay config is applied first, then the layout for the current
     * orientation is inflated and its views are bound. Next the channel buttons are set up and a
     * default channel is chosen, and the next button's listener is attached last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String payinfo = extras.getString("data");
        PayPresenter payPresenter = (PayPresenter) presenter;
        // Applied before any getter below (getCanUseRedPacket, getPayInfo, isChannelSupported) is
        // read, so those read the config of this request.
        payPresenter.applyPayConfig(payinfo);
        // A LinkedHashMap keeps insertion order. Iterating it later numbers the channels 0 alipay,
        // 1 wechat, 2 union, 3 mobile, 4 mb, 5 sftweixin, and those indexes are what
        // isChannelSupported receives.
        Map<String, WMPayButton> map = new LinkedHashMap<String, WMPayButton>();

        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
            // The portrait branch uses the same ids as the landscape branch plus a "_portrait"
            // suffix, and it fills the same fields. Only one of the two layouts is ever inflated.
            setContentView(ResourceUtil.getLayoutId(this, "wm_activity_pay_portrait"));
            ImageView imgview_back = (ImageView) findViewById(ResourceUtil.getId(this, "pay_back_portrait"));
            redPacketLayout = (LinearLayout) findViewById(ResourceUtil.getId(this, "show_use_redpacket_layout_portrait"));
            redPacketCheckBox = (CheckBox) findViewById(ResourceUtil.getId(this, "use_redpacket_checkbox_portrait"));
            redPacketText = (TextView) findViewById(ResourceUtil.getId(this, "use_redpacket_text_portrait"));
            TextView txtview_product_name = (TextView) findViewById(ResourceUtil.getId(this, "txt_product_name_portrait"));
            TextView txtview_product_amount = (TextView) findViewById(ResourceUtil.getId(this, "txt_product_amount_portrait"));
            redLineText = (TextView) findViewById(ResourceUtil.getId(this, "money_show_red_line_portrait"));
            realAmountText = (TextView) findViewById(ResourceUtil.getId(this, "txt_product_real_amount_portrait"));
            WMPayButton wmpayButton = (WMPayButton) findViewById(ResourceUtil.getId(this, "wmpbtn_alipay_portrait"));
            map.put("wm_pay_channel_alipay", wmpayButton);
            wmpayButton = (WMPayButton) findViewById(ResourceUtil.getId(this, "wmpbtn_weixinpay_portrait"));
            map.put("wm_pay_channel_wechat", wmpayButton);
            wmpayButton = (WMPayButton) findViewById(ResourceUtil.getId(this, "wmpbtn_unionpay_portrait"));
            map.put("wm_pay_channel_union", wmpayButton);
            wmpayButton = (WMPayButton) findViewById(ResourceUtil.getId(this, "wmpbtn_sftcard_portrait"));
            map.put("wm_pay_channel_mobile", wmpayButton);
            wmpayButton = (WMPayButton) findViewById(ResourceUtil.getId(this, "wmpbtn_nortavo_portrait"));
            map.put("wm_pay_channel_mb", wmpayButton);
            wmpayButton = (WMPayButton) findViewById(ResourceUtil.getId(this, "wmpbtn_sftweixinpay_portrait"));
            map.put("wm_pay_channel_sftweixin", wmpayButton);
            payNextButton = (Button) findViewById(ResourceUtil.getId(this, "btn_pay_next_portrait"));



            imgview_back.setOnClickListener(payClickListener);
            // The red packet texts are filled only when a red packet can be used. Whether they are
            // shown is decided separately by setRedPacketVisibility and the toggle listener.
            if (payPresenter.getCanUseRedPacket()) {
                String usePacketStr = this.getResources().getString(
                        ResourceUtil.getStringId(WMPayActivity.this, "wmPayUseRedpacket"));
                usePacketStr = String.format(usePacketStr,
                        payPresenter.getRedPacket());
                redPacketText.setText(usePacketStr);
                String realAmountStr = this.getResources().getString(
                        ResourceUtil.getStringId(WMPayActivity.this, "wmPayCNY"));
                realAmountStr = String.format(realAmountStr,
                        payPresenter.getRealMoney());
                realAmountText.setText(realAmountStr);
            }

            // 设置check图标大小
            String checkboxWidthStr = this.getResources().getString(
                    ResourceUtil.getDimenId(WMPayActivity.this, "wmPayUseRedpacketCheckboxWidth"));
            // The dimen text must look like "20dip". Splitting on "dip" leaves "20", which parses
            // to 20.0. A text with no "dip" is parsed whole, so any other unit suffix makes
            // parseFloat throw.
            float width = Float.parseFloat(checkboxWidthStr.split("dip")[0]);
            Drawable checkboxImg = getResources()
                    .getDrawable(ResourceUtil.getDrawableId(this, "wm_checkbox_red_select"));
            // setCompoundDrawables uses the drawable's own bounds, so they must be set first. Here
            // they run from 1 to the converted width in both directions, so a 20dip width at
            // density 2.0 gives a right and bottom edge of 40 px.
            checkboxImg.setBounds(1, 1, dipToPx(width), dipToPx(width));
            redPacketCheckBox.setCompoundDrawables(null, checkboxImg, null, null);



            // The checkbox and its label share one listener, which tells the two apart by the view
            // it is passed.
            redPacketCheckBox.setOnClickListener(redPacketToggleListener);
            redPacketText.setOnClickListener(redPacketToggleListener);

            // The product name format receives the description and an empty string as its second
            // argument.
            txtview_product_name.setText(String.format(getResources()
                            .getString(ResourceUtil.getStringId(this, "wmPayGameb")),
                    payPresenter.getPayInfo().getDescription(), ""));
            txtview_product_amount.setText(String.format(getResources()
                    .getString(ResourceUtil.getStringId(this, "wmPayCNY")), payPresenter.getPayInfo().getAmount()));
        } else { // 横屏
            // Landscape layout, using the unsuffixed ids.
            setContentView(ResourceUtil.getLayoutId(this, "wm_activity_pay"));
            ImageView imgview_back = (ImageView) findViewById(ResourceUtil
                    .getId(this, "pay_back"));
            redPacketLayout = (LinearLayout) findViewById(ResourceUtil
                    .getId(this, "show_use_redpacket_layout"));
            redPacketCheckBox = (CheckBox) findViewById(ResourceUtil
                    .getId(this, "use_redpacket_checkbox"));
            redPacketText = (TextView) findViewById(ResourceUtil.getId(this,
                    "use_redpacket_text"));
            TextView txtview_product_name = (TextView) findViewById(ResourceUtil
                    .getId(this, "txt_product_name"));
            TextView txtview_product_amount = (TextView) findViewById(ResourceUtil
                    .getId(this, "txt_product_amount"));
            redLineText = (TextView) findViewById(ResourceUtil
                    .getId(this, "money_show_red_line"));
            realAmountText = (TextView) findViewById(ResourceUtil.getId(this,
                    "txt_product_real_amount"));
            WMPayButton wmpayButton = (WMPayButton) findViewById(ResourceUtil.getId(this, "wmpbtn_alipay"));
            map.put("wm_pay_channel_alipay", wmpayButton);
            wmpayButton = (WMPayButton) findViewById(ResourceUtil.getId(this, "wmpbtn_weixinpay"));
            map.put("wm_pay_channel_wechat", wmpayButton);
            wmpayButton = (WMPayButton) findViewById(ResourceUtil.getId(this, "wmpbtn_unionpay"));
            map.put("wm_pay_channel_union", wmpayButton);
            wmpayButton = (WMPayButton) findViewById(ResourceUtil.getId(this, "wmpbtn_sftcard"));
            map.put("wm_pay_channel_mobile", wmpayButton);
            wmpayButton = (WMPayButton) findViewById(ResourceUtil.getId(this, "wmpbtn_nortavo"));
            map.put("wm_pay_channel_mb", wmpayButton);
            wmpayButton = (WMPayButton) findViewById(ResourceUtil.getId(this, "wmpbtn_sftweixinpay"));
            map.put("wm_pay_channel_sftweixin", wmpayButton);

            payNextButton = (Button) findViewById(ResourceUtil.getId(this, "btn_pay_next"));


            imgview_back.setOnClickListener(payClickListener);
            if (payPresenter.getCanUseRedPacket()) {
                String usePacketStr = this.getResources().getString(
                        ResourceUtil.getStringId(WMPayActivity.this, "wmPayUseRedpacket"));
                usePacketStr = String.format(usePacketStr,
                        payPresenter.getRedPacket());
                redPacketText.setText(usePacketStr);
                String realAmountStr = this.getResources().getString(
                        ResourceUtil.getStringId(WMPayActivity.this, "wmPayCNY"));
                realAmountStr = String.format(realAmountStr,
                        payPresenter.getRealMoney());
                realAmountText.setText(realAmountStr);
            }

            // 设置check图标大小
            String checkboxWidthStr = this
                    .getResources()
                    .getString(
                            ResourceUtil.getDimenId(
                                    WMPayActivity.this,
                                    "wmPayUseRedpacketCheckboxWidth"));
            float width = Float.parseFloat(checkboxWidthStr.split("dip")[0]);
            Drawable checkboxImg = getResources()
                    .getDrawable(ResourceUtil.getDrawableId(WMPayActivity.this, "wm_checkbox_red_select"));
            checkboxImg.setBounds(1, 1, dipToPx(width), dipToPx(width));
            redPacketCheckBox.setCompoundDrawables(null, checkboxImg, null, null);



            redPacketCheckBox.setOnClickListener(redPacketToggleListener);

            redPacketText.setOnClickListener(redPacketToggleListener);

            txtview_product_name.setText(String.format(getResources()
                            .getString(ResourceUtil.getStringId(this, "wmPayGameb")),
                    payPresenter.getPayInfo().getDescription(), ""));
            txtview_product_amount.setText(String.format(this.getResources()
                    .getString(ResourceUtil.getStringId(this, "wmPayCNY")), payPresenter.getPayInfo().getAmount()));
        }

        // Display labels keyed like the buttons. Both WeChat routes show the same label.
        Map<String, String> mapName = new HashMap<String, String>();
        mapName.put("wm_pay_channel_alipay", "支付宝");
        mapName.put("wm_pay_channel_wechat", "微信支付");
        mapName.put("wm_pay_channel_union", "银联支付");
        mapName.put("wm_pay_channel_mobile", "手机卡支付");
        mapName.put("wm_pay_channel_mb", "星岚币支付");
        mapName.put("wm_pay_channel_sftweixin", "微信支付");

        int index = 0;
        for (String key : map.keySet()) {
            WMPayButton button = map.get(key);
            // The drawable is looked up by the map key itself, so each key needs a drawable
            // resource of exactly that name.
            button.setImageResource(ResourceUtil.getDrawableId(WMPayActivity.this, key));
            button.setText(mapName.get(key));
            button.setOnClickListener(payClickListener);
            // Unsupported channels are GONE, but they are still added to channelButtons, so
            // selectChannel also walks hidden buttons.
            button.setVisibility(payPresenter.isChannelSupported(index) ? View.VISIBLE : View.GONE);
            channelButtons.add(button);
            index++;
        }

        // 依次检查支付宝、微信、盛付通微信渠道，最后一个支持的渠道保持选中
        int orderArray[] = {0, 1, 5};
        // 0, 1 and 5 are the map indexes of alipay, wechat and sftweixin. For each supported one,
        // in that order, the buttons are highlighted and checkChannelAvailable is called. With
        // alipay and wechat both supported, for example, wechat is selected and checked last.
        for (int i = 0; i < orderArray.length; i++) {
            if (payPresenter.isChannelSupported(orderArray[i])) {
                if (orderArray[i] == 0) {
                    // Both ids are passed so one call works in either orientation. The id of the
                    // layout that was not inflated simply matches no button.
                    selectChannel(
                            ResourceUtil.getId(this, "wmpbtn_alipay"),
                            ResourceUtil.getId(this, "wmpbtn_alipay_portrait")
                            );
                    payPresenter.checkChannelAvailable(PaymentCenter.PayChannel.alipay);
                } else if (orderArray[i] == 1) {
                    selectChannel(
                            ResourceUtil.getId(this, "wmpbtn_weixinpay"),
                            ResourceUtil.getId(this, "wmpbtn_weixinpay_portrait")
                    );
                    payPresenter.checkChannelAvailable(PaymentCenter.PayChannel.weixin);
                } else if (orderArray[i] == 5) {
                    selectChannel(
                            ResourceUtil.getId(this, "wmpbtn_sftweixinpay"),
                            ResourceUtil.getId(this, "wmpbtn_sftweixinpay_portrait")
                    );
                    payPresenter.checkChannelAvailable(PaymentCenter.PayChannel.sftweixin);
                }
            }
        }



        // Set after the default channel is chosen, so the first possible pay click already has a
        // channel selected.
        payNextButton.setOnClickListener(payClickListener);

    }


    /**
     * 提示支付结果信息，并按需关闭支付页面
     *
     * @param message 支付结果信息，为空时不提示
     * @param isfinished true：取消支付并关闭支付页面 false：停留在支付页面
     */
    @Override
    public void onPayFinished(String message,
                                 boolean isfinished) {
        // An empty message skips the toast. Any other message is shown even when the page stays
        // open.
        if (!"".equals(message))
            CommonUtils.showToast(message);
        // Closing the page always cancels the pending pay in the presenter first.
        if (isfinished) {
            PayPresenter payPresenter = (PayPresenter) presenter;
            payPresenter.cancelPay();
            finish();
        }
    }

    /**
     * 确认是否放弃支付，确定后关闭支付页面
     */
    public void showQuitDialog() {
        // The listener is shared by the dialog's buttons. Every button dismisses the dialog, and
        // only the positive one cancels the payment and finishes the page.
        DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                WMLog.logDebug("which=" + which);
                dialog.dismiss();
                if (Dialog.BUTTON_POSITIVE == which) {
                    PayPresenter payPresenter = (PayPresenter) presenter;
                    payPresenter.cancelPay();
                    finish();
                }

            }
        };
        // Shown both from the back arrow and from the hardware back key in onKeyDown.
        CommonUtils.showDialog(WMPayActivity.this, "提示", "确定要放弃支付吗？", "确定", quitListener);
    }



    /**
     * 触发切换红包使用状况情况点击事件
     */
    private OnClickListener redPacketToggleListener = new OnClickListener() {
        // Whatever the starting state, the checked state ends up inverted exactly once, and the
        // two price views and the presenter's flag are set to match it.
        @Override
        public void onClick(View v) {

            // This listener serves both the checkbox and its label. It keeps the checkbox, the
            // struck and real price views, and the presenter's red packet flag in step. A click on
            // the checkbox itself has already toggled it, so that toggle is undone first.
            if (v == redPacketCheckBox) {
                redPacketCheckBox.toggle();
            }
            // After the undo above, isChecked reflects the state before this click, so a checked
            // box here means the red packet is being turned off.
            if (redPacketCheckBox.isChecked()) {
                redPacketCheckBox.setChecked(false);
                redLineText.setVisibility(View.GONE);
                realAmountText.setVisibility(View.GONE);
                ((PayPresenter) presenter).setUseRedPacket(false);
            } else {
                redPacketCheckBox.setChecked(true);
                redLineText.setVisibility(View.VISIBLE);
                realAmountText.setVisibility(View.VISIBLE);
                ((PayPresenter) presenter).setUseRedPacket(true);
            }

        }
    };

    /**
     * 支付页面，支付按钮的点击监听事件
     */
    private OnClickListener payClickListener = new OnClickListener() {

        // The view id is compared against both the landscape and portrait id of each control,
        // since only one layout exists at a time. Each channel branch highlights its buttons and
        // then tells the presenter which PaymentCenter.PayChannel is now chosen.
        @Override
        public void onClick(View view) {
            PayPresenter payPresenter = (PayPresenter) presenter;
            // The back arrow does not close the page directly. It asks for confirmation first.
            if(view.getId()== ResourceUtil.getId(WMPayActivity.this, "pay_back")
                    || view.getId()== ResourceUtil.getId(WMPayActivity.this, "pay_back_portrait")){
                showQuitDialog();
            }else if (view.getId() == ResourceUtil.getId(WMPayActivity.this, "wmpbtn_alipay")
                    || view.getId() == ResourceUtil.getId(WMPayActivity.this, "wmpbtn_alipay_portrait")) {
                WMLog.logDebug("支付宝");
                selectChannel(
                        ResourceUtil.getId(WMPayActivity.this, "wmpbtn_alipay"),
                        ResourceUtil.getId(WMPayActivity.this, "wmpbtn_alipay_portrait")
                );
                payPresenter.checkChannelAvailable(PaymentCenter.PayChannel.alipay);
            } else if (view.getId() == ResourceUtil.getId(
                    WMPayActivity.this, "wmpbtn_weixinpay")
                    || view.getId() == ResourceUtil.getId(
                    WMPayActivity.this, "wmpbtn_weixinpay_portrait")) {
                WMLog.logDebug("微信支付");
                selectChannel(
                        ResourceUtil.getId(WMPayActivity.this, "wmpbtn_weixinpay"),
                        ResourceUtil.getId(WMPayActivity.this, "wmpbtn_weixinpay_portrait")
                );
                payPresenter.checkChannelAvailable(PaymentCenter.PayChannel.weixin);
            } else if (view.getId() == ResourceUtil.getId(
                    WMPayActivity.this, "wmpbtn_unionpay")
                    || view.getId() == ResourceUtil.getId(
                    WMPayActivity.this, "wmpbtn_unionpay_portrait")) {
                WMLog.logDebug("银联支付");
                selectChannel(
                        ResourceUtil.getId(WMPayActivity.this, "wmpbtn_unionpay"),
                        ResourceUtil.getId(WMPayActivity.this, "wmpbtn_unionpay_portrait")
                );
                payPresenter.checkChannelAvailable(PaymentCenter.PayChannel.unionpay);
            } else if (view.getId() == ResourceUtil.getId(
                    WMPayActivity.this, "wmpbtn_sftcard")
                    || view.getId() == ResourceUtil.getId(
                    WMPayActivity.this, "wmpbtn_sftcard_portrait")) {
                // The sftcard buttons map to PaymentCenter.PayChannel.sftcard. showSftCardDialog
                // also calls checkChannelAvailable with that channel.
                WMLog.logDebug("易宝支付");
                selectChannel(
                        ResourceUtil.getId(WMPayActivity.this, "wmpbtn_sftcard"),
                        ResourceUtil.getId(WMPayActivity.this, "wmpbtn_sftcard_portrait")
                );
                payPresenter.checkChannelAvailable(PaymentCenter.PayChannel.sftcard);
            } else if (view.getId() == ResourceUtil.getId(
                    WMPayActivity.this, "wmpbtn_nortavo")
                    || view.getId() == ResourceUtil.getId(
                    WMPayActivity.this, "wmpbtn_nortavo_portrait")) {
                WMLog.logDebug("xinglanb支付");
                selectChannel(
                        ResourceUtil.getId(WMPayActivity.this, "wmpbtn_nortavo"),
                        ResourceUtil.getId(WMPayActivity.this, "wmpbtn_nortavo_portrait")
                );
                // The nortavo buttons map to PaymentCenter.PayChannel.wumingb.
                payPresenter.checkChannelAvailable(PaymentCenter.PayChannel.wumingb);
            } else if (view.getId() == ResourceUtil.getId(
                    WMPayActivity.this, "wmpbtn_sftweixinpay")
                    || view.getId() == ResourceUtil.getId(
                    WMPayActivity.this, "wmpbtn_sftweixinpay_portrait")) {
                WMLog.logDebug("盛付通微信支付");
                selectChannel(
                        ResourceUtil.getId(WMPayActivity.this, "wmpbtn_sftweixinpay"),
                        ResourceUtil.getId(WMPayActivity.this, "wmpbtn_sftweixinpay_portrait")
                );
                payPresenter.checkChannelAvailable(PaymentCenter.PayChannel.sftweixin);
            } else if (view.getId() == ResourceUtil.getId(
                    WMPayActivity.this, "btn_pay_next")
                    || view.getId() == ResourceUtil.getId(
                    WMPayActivity.this, "btn_pay_next_portrait")) {
                WMLog.logDebug("下一步");
                // Any exception from pay is printed and swallowed, so the page stays open with the
                // same channel selected.
                try {
                    payPresenter.pay(WMPayActivity.this, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 显示悬浮面板
     */
    @Override
    public void showFloatPanel() {
        // Forwards to the platform singleton, which owns the float panel.
        WMPlatform.getInstance().showFloatPanel();
    }

    /**
     * 选择支付方式时展示选中的情况
     */
    public void selectChannel(int id, int portraitId) {
        // Exactly the buttons whose id equals one of the two ids are selected, and every other
        // button is deselected, so at most one channel stays highlighted.
        for (WMPayButton button : channelButtons) {
            if (button.getId() == id || button.getId() == portraitId) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
        }
    }

    /**
     * Builds the phone card popup. It shows the number and password fields and the face value
     * picker, and its OK button sends the card through payByCard.
     */
    @Override
    public void showSftCardDialog() {
        // 创建一个PopuWidow对象
        if (popupWindow != null && popupWindow.isShowing()) {
            // Dropping the old popup first keeps the popupWindow field pointing at the one on
            // screen. That field is what the cancel button and onDestroy dismiss.
            popupWindow.dismiss();
            popupWindow = null;
        }
        final LayoutParams plp = this.getWindow().getAttributes();
        // Dims the page behind the popup. The same attributes object is set back to 1.0 in the
        // dismiss listener, so every way of closing the popup undims the page.
        plp.alpha = 0.5f;
        LayoutInflater lf = LayoutInflater.from(WMPayActivity.this);
        View view = lf.inflate(ResourceUtil.getLayoutId(
                WMPayActivity.this,
                "wm_pay_view_sftcard"), null);
        // Full-screen in both directions. The focusable flag set below lets the card number and
        // password fields take keyboard input.
        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        // 设置PopuWindow的显示和隐藏 parent：PopuWindow的父控件
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                plp.alpha = 1.0f;
                getWindow().setAttributes(plp);
            }
        });

        // The 0.5 alpha only takes effect once the attributes are written back to the window here.
        this.getWindow().setAttributes(plp);
        // 设置PopuWindow的显示和隐藏动画
        popupWindow.setAnimationStyle(ResourceUtil.getStyleId(
                WMPayActivity.this, "PopupAnimation"));
        popupWindow.update();
        final EditText cardNoEditText = (EditText) view
                .findViewById(ResourceUtil.getId(
                        WMPayActivity.this, "txt_card_no"));
        final EditText cardPWDEditText = (EditText) view
                .findViewById(ResourceUtil.getId(
                        WMPayActivity.this, "txt_card_pwd"));
        final TextView cardMoneyButton = (TextView) view
                .findViewById(ResourceUtil.getId(
                        WMPayActivity.this, "btn_card_money"));
        String cardVal = getResources().getString(
                ResourceUtil.getStringId(WMPayActivity.this, "wmPaySFTCardVal"));
        // The label starts from the current cardMoney, so reopening the popup shows the last
        // picked amount.
        cardVal = String.format(cardVal, "" + cardMoney);
        cardMoneyButton.setText(cardVal);
        cardMoneyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The face values offered, in yuan. Each row shows the value with a 元 suffix and
                // keeps the bare value under "data".
                String cardValues[] = new String[] { "10", "20", "30", "50", "100",
                        "300", "500" };
                View listLayout = LayoutInflater.from(
                        WMPayActivity.this).inflate(
                        ResourceUtil.getLayoutId(WMPayActivity.this,
                                "wm_dialog_list"), null);
                ListView list = (ListView) listLayout.findViewById(ResourceUtil.getId(
                        WMPayActivity.this, "list_view"));
                List<Map<String, String>> listdata = new ArrayList<Map<String, String>>();
                Map<String, String> map = new HashMap<>();
                // A new map is made after each add because the list holds references. Reusing one
                // map would make all seven rows show the last amount. The bound 7 must stay equal
                // to the length of cardValues.
                for (int i = 0; i < 7; i++) {
                    map.put("cardval", cardValues[i] + "元");
                    map.put("data", "" + cardValues[i]);
                    listdata.add(map);
                    map = new HashMap<>();
                }
                final SimpleAdapter simplead = new SimpleAdapter(
                        WMPayActivity.this,
                        listdata,
                        ResourceUtil.getLayoutId(
                                WMPayActivity.this,
                                "wm_dialog_list_item"),
                        new String[]{"cardval"},
                        new int[]{ResourceUtil.getId(
                                WMPayActivity.this, "textview")});
                list.setAdapter(simplead);
                // The list dialog is themed through a ContextThemeWrapper around the activity with
                // the WMListDialogStyle style.
                Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                        WMPayActivity.this, ResourceUtil.getStyleId(
                        WMPayActivity.this, "WMListDialogStyle")));
                builder.setView(listLayout);
                // Not cancelable, so the dialog closes only through a row click.
                builder.setCancelable(false);

                final AlertDialog alertDialog = builder.create();

                list.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // SimpleAdapter returns the row's backing map, so "data" gives the bare
                        // value. Picking the 50元 row, for example, sets the label from "50" and
                        // sets cardMoney to "50".
                        Map<String, String> row = (Map<String, String>) simplead
                                .getItem(position);
                        cardMoneyButton.setText(String.format(getResources().getString(ResourceUtil.getStringId(
                                WMPayActivity.this, "wmPaySFTCardVal")), row.get("data")));
                        cardMoney = row.get("data");
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();

            }
        });
        PayPresenter payPresenter = (PayPresenter) presenter;
        // Opening the card popup also sets the presenter's channel to sftcard, whichever button
        // opened it.
        payPresenter.checkChannelAvailable(PaymentCenter.PayChannel.sftcard);

        OnClickListener okAndCancelOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons share one listener, split by id. OK checks the input and cancel
                // dismisses the popup, which also restores the page alpha.
                if (view.getId() == ResourceUtil.getId(
                        WMPayActivity.this, "btn_ok")) {
                    // Values are trimmed, so input made only of spaces counts as empty and gets
                    // the toast instead of a pay call.
                    String strCardNo = cardNoEditText.getText().toString()
                            .trim();
                    String strCardPwd = cardPWDEditText.getText().toString()
                            .trim();

                    if (CommonUtils.isEmpty(strCardNo)) {
                        CommonUtils.showToast("充值卡号不能为空");
                    } else if (CommonUtils.isEmpty(strCardPwd)) {
                        CommonUtils.showToast("充值卡密码不能为空");
                    } else {
                        PayPresenter payPresenter = (PayPresenter) presenter;
                        // Uses cardMoney as it stands at the moment of the click, which is "10"
                        // unless a row was picked.
                        payPresenter.payByCard(WMPayActivity.this, strCardNo,
                                strCardPwd, cardMoney);
                    }
                } else if (view.getId() == ResourceUtil.getId(
                        WMPayActivity.this, "btn_cancel")) {
                    popupWindow.dismiss();
                }
            }
        };
        Button btn_ok = (Button) view.findViewById(ResourceUtil.getId(
                WMPayActivity.this, "btn_ok"));
        btn_ok.setOnClickListener(okAndCancelOnClickListener);
        ImageView btn_cancel = (ImageView) view.findViewById(ResourceUtil.getId(
                WMPayActivity.this, "btn_cancel"));
        btn_cancel.setOnClickListener(okAndCancelOnClickListener);
    }

    /**
     * Builds the coin popup. It shows the user's coin balance and the amount due, and its OK
     * button pays through payPresenter.pay(this, false).
     */
    @Override
    public void showWumingbDialog() {
        // 创建一个PopuWidow对象
        if (popupWindow != null && popupWindow.isShowing()) {
            // Same reset as in showSftCardDialog, so popupWindow always refers to the popup on
            // screen.
            popupWindow.dismiss();
            popupWindow = null;
        }
        final LayoutParams plp = this.getWindow().getAttributes();
        // Dims the page while the popup is up. The dismiss listener sets the same attributes back
        // to 1.0.
        plp.alpha = 0.5f;
        LayoutInflater lf = LayoutInflater.from(WMPayActivity.this);
        View view = lf.inflate(ResourceUtil.getLayoutId(
                WMPayActivity.this,
                "wm_pay_view_wumingb"), null);
        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        // 设置PopuWindow的显示和隐藏 parent：PopuWindow的父控件
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                plp.alpha = 1.0f;
                getWindow().setAttributes(plp);
            }
        });

        this.getWindow().setAttributes(plp);
        // 设置PopuWindow的显示和隐藏动画
        popupWindow.setAnimationStyle(ResourceUtil.getStyleId(
                WMPayActivity.this, "PopupAnimation"));
        popupWindow.update();
        final TextView txtview_money = (TextView) view
                .findViewById(ResourceUtil.getId(
                        WMPayActivity.this, "txtview_money"));
        final TextView txtview_amount = (TextView) view
                .findViewById(ResourceUtil.getId(
                        WMPayActivity.this, "txtview_amount"));
        String strMoney = getResources().getString(
                ResourceUtil.getStringId(WMPayActivity.this,
                        "wmPayWMUserMoney"));
        // The balance text reads "loading..." until a result arrives.
        strMoney = String.format(strMoney, "loading...");
        txtview_money.setText(strMoney);
        strMoney = getResources().getString(
                ResourceUtil
                        .getStringId(WMPayActivity.this, "wmPayWMConsume"));

        PayPresenter payPresenter = (PayPresenter) presenter;

        // The amount due is the pay request's amount turned into a string.
        strMoney = String.format(strMoney,
                "" + payPresenter.getPayInfo().getAmount());
        txtview_amount.setText(strMoney);

        WMLog.logError("moneystart");
        // The balance view itself is passed to requestPayParams. showUserMoney and showLoadError
        // each write into a view they are given and cast it to TextView.
        payPresenter.requestPayParams(txtview_money);


        OnClickListener okAndCancelOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == ResourceUtil.getId(
                        WMPayActivity.this, "btn_ok")) {
                    try {
                        PayPresenter payPresenter = (PayPresenter) presenter;
                        // The second argument here is false, where the next button passes true.
                        // Exceptions are printed and swallowed, so the popup stays open.
                        payPresenter.pay(WMPayActivity.this, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (view.getId() == ResourceUtil.getId(
                        WMPayActivity.this, "btn_cancel")) {
                    // Dismissing also fires the listener that restores the page alpha.
                    popupWindow.dismiss();
                }
            }
        };
        Button btn_ok = (Button) view.findViewById(ResourceUtil.getId(
                WMPayActivity.this, "btn_ok"));
        btn_ok.setOnClickListener(okAndCancelOnClickListener);
        ImageView btn_cancel = (ImageView) view
                .findViewById(ResourceUtil.getId(
                        WMPayActivity.this, "btn_cancel"));
        btn_cancel.setOnClickListener(okAndCancelOnClickListener);
    }

    /**
     * 显示加载失败
     */
    @Override
    public void showLoadError(View view) {
        ((TextView) view).setText("加载失败，请稍后重试");
    }

    /**
     * 显示用户余额
     */
    @Override
    public void showUserMoney(View view, String money) {
        // Uses the same wmPayWMUserMoney format as the "loading..." text in showWumingbDialog,
        // with the given money in place of it.
        String strMoney = getResources().getString(
                ResourceUtil.getStringId(WMPayActivity.this,
                        "wmPayWMUserMoney"));
        strMoney = String.format(strMoney, money);
        ((TextView) view).setText(strMoney);
    }

    /**
     * 打开实名认证页面
     */
    @Override
    public void openCertActivity() {
        Intent intent = new Intent(WMPayActivity.this, WMCertActivity.class);
        // The cert page receives "src" set to 1.
        intent.putExtra("src", 1);
        startActivity(intent);
    }

    /**
     * 保存必要信息，以应对页面可能的回收重启
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Only the chosen channel is saved. Everything else is rebuilt by onCreate from the intent
        // extras when the page is recreated.
        super.onSaveInstanceState(state);
        PayPresenter payPresenter = (PayPresenter) presenter;
        // PayChannel is stored as Serializable under "mPayChannel", the same key
        // onRestoreInstanceState reads.
        state.putSerializable("mPayChannel", payPresenter.getPayChannel());
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // This runs after onCreate, so the saved channel replaces the default selection that
        // onCreate made.
        super.onRestoreInstanceState(state);
        PaymentCenter.PayChannel payChannel =
                (PaymentCenter.PayChannel) state.getSerializable("mPayChannel");
        PayPresenter payPresenter = (PayPresenter) presenter;
        // The presenter is told the saved channel first, then the matching buttons are
        // highlighted. A channel matching no branch, null included, leaves the default highlight
        // in place.
        payPresenter.checkChannelAvailable(payChannel);
        if (PaymentCenter.PayChannel.alipay == payChannel) {
            selectChannel(
                    ResourceUtil.getId(WMPayActivity.this, "wmpbtn_alipay"),
                    ResourceUtil.getId(WMPayActivity.this, "wmpbtn_alipay_portrait")
            );
        } else if (PaymentCenter.PayChannel.weixin == payChannel) {
            selectChannel(
                    ResourceUtil.getId(WMPayActivity.this, "wmpbtn_weixinpay"),
                    ResourceUtil.getId(WMPayActivity.this, "wmpbtn_weixinpay_portrait")
            );
        } else if (PaymentCenter.PayChannel.unionpay == payChannel) {
            selectChannel(
                    ResourceUtil.getId(WMPayActivity.this, "wmpbtn_unionpay"),
                    ResourceUtil.getId(WMPayActivity.this, "wmpbtn_unionpay_portrait")
            );
        } else if (PaymentCenter.PayChannel.sftcard == payChannel) {
            selectChannel(
                    ResourceUtil.getId(WMPayActivity.this, "wmpbtn_sftcard"),
                    ResourceUtil.getId(WMPayActivity.this, "wmpbtn_sftcard_portrait")
            );
        } else if (PaymentCenter.PayChannel.wumingb == payChannel) {
            selectChannel(
                    ResourceUtil.getId(WMPayActivity.this, "wmpbtn_nortavo"),
                    ResourceUtil.getId(WMPayActivity.this, "wmpbtn_nortavo_portrait")
            );
        } else if (PaymentCenter.PayChannel.sftweixin == payChannel) {
            selectChannel(
                    ResourceUtil.getId(WMPayActivity.this, "wmpbtn_sftweixinpay"),
                    ResourceUtil.getId(WMPayActivity.this, "wmpbtn_sftweixinpay_portrait")
            );
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The floating window is closed as soon as this page's window is attached.
        FloatWindow.getInstance().close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means only the first press of a held back key opens the quit dialog.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            showQuitDialog();
        }
        // False is returned for every key, including back.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from pages this activity started are forwarded to the presenter, which receives
        // the request code, result code and data unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        ((PayPresenter) presenter).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a popup still showing so it is not left attached to a window that is going
        // away.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void setRedPacketVisibility(boolean canRedPacketUse, boolean isRedPacketUse) {
        // When a red packet can be used, the row is shown. The two price views are only turned on
        // when it is also in use; otherwise they keep their current visibility.
        if (canRedPacketUse) {
            redPacketLayout.setVisibility(View.VISIBLE);
            if (isRedPacketUse) {
                redLineText.setVisibility(View.VISIBLE);
                realAmountText.setVisibility(View.VISIBLE);
            }
        } else {
            // When no red packet can be used, the row and both price views are hidden together.
            redPacketLayout.setVisibility(View.GONE);
            redLineText.setVisibility(View.GONE);
            realAmountText.setVisibility(View.GONE);
        }
    }

    /**
     * dip转换px
     *
     */
    private int dipToPx(float value) {
        // density is the display's pixels per dip, for example 1.5 on a 240 dpi screen.
        final float scale = this.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 15dip at density
        // 1.5 is 22.5, and 22.5 plus 0.5 is 23.0, giving 23 px.
        return (int) (value * scale + 0.5f);
    }
}

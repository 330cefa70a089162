/*
 * Top-up screen: the user picks an amount from a grid, where the last cell is a numeric field for
 * a custom amount, and a payment channel from a second grid, then pays through PaymentCenter.
 * MoneyPresenter.amounts is the shared model: the amount adapter draws it, the custom-field
 * watcher writes the typed value into its last slot, and the pay button reads the slot at
 * selectedAmountIndex. Amount cells are highlighted by repainting each child view of the grid. The
 * click listener, the watcher, the touch listener and the handler all repaint in the same way.
 * After layout, onCreate posts synthetic clicks on position 0 of both grids so an amount and a
 * channel start selected. Payment results reach payListener, both from pay() and through
 * onActivityResult.
 */
package com.nortavo.platform.activity.Float;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.WMPayListener;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.model.WMPayInfo;
import com.nortavo.platform.pay.center.PaymentCenter;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.presenter.Float.MoneyPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WMFloatMoneyActivity extends WMFloatBaseActivity {
    /**
     * -1 until an amount cell is chosen. After that, it holds the index into presenter.amounts
     * that the pay button reads.
     */
    int selectedAmountIndex = -1;
    int selectedPayWayIndex = 0;
    /**
     * Stays none until a channel is picked, and the pay button stops with a dialog while it is
     * none.
     */
    PaymentCenter.PayChannel selectedPayWay = PaymentCenter.PayChannel.none;
    TextView realMoneyText;
    TextView totalMoneyText;
    GridView amountGridView;
    GridView payWayGridView;
    EditText customAmountEdit = null;
    PayWayAdapter payWayAdapter;
    private AmountAdapter amountAdapter;
    /**
     * Amounts below this many yuan are rejected when paying: 10 passes, 9 does not.
     */
    private int minAmount = 10;
    /**
     * Message 1 forces the first amount (index 0) to be selected. It repaints the cells only when
     * index 0 is not already selected, then shows amounts[0] as both real and total price and
     * records the choice.
     */
    Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    if (0 != selectedAmountIndex) {
                        for (int i = 0; i < amountGridView.getCount(); i++) {
                            View view = amountGridView.getChildAt(i);
                            TextView textView = ((TextView) view.findViewById(ResourceUtil.getId(WMFloatMoneyActivity.this, "mb_nums")));
                            LinearLayout layout = ((LinearLayout) view.findViewById(ResourceUtil.getId(WMFloatMoneyActivity.this, "mb_item")));
                            if (0 == i) {
                                layout.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(WMFloatMoneyActivity.this, "wm_money_item_selected_bg")));
                                textView.setTextColor(getResources().getColor(ResourceUtil.getColorId(WMFloatMoneyActivity.this, "colorWhiteText")));
                            } else {
                                layout.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(WMFloatMoneyActivity.this, "wm_money_item_bg")));
                                textView.setTextColor(getResources().getColor(ResourceUtil.getColorId(WMFloatMoneyActivity.this, "colorBlueFocus")));
                            }
                        }
                    }
                    //获取当前点击金额
                    int realMoney = Integer.parseInt(((MoneyPresenter) presenter).amounts[0]);
                    int totalMoney = Integer.parseInt(((MoneyPresenter) presenter).amounts[0]);
                    realMoneyText.setText(String.valueOf(realMoney));
                    totalMoneyText.setText(String.valueOf(totalMoney));
                    WMLog.logError(customAmountEdit.toString());
                    // Hides the keyboard only when the array has more than one entry, that is,
                    // when index 0 is not the custom field.
                    if (null != customAmountEdit && 0 != ((MoneyPresenter) presenter).amounts.length - 1) {
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(customAmountEdit.getWindowToken(), 0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    statistics.reportStat("pay_money_click_" + realMoney);
                    selectedAmountIndex = 0;
                    break;
            }
            // Returning false means this callback does not consume the message, so Handler's own
            // handleMessage also receives it.
            return false;
        }
    });
    private WMPayInfo payInfo = new WMPayInfo();
    private TextView payButton;
    /**
     * Tap on amount cell i. Repainting is skipped when i is already selected. Otherwise cell i
     * gets the selected background and white text, and every other cell gets the normal background
     * and blue text.
     */
    private AdapterView.OnItemClickListener amountClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
            if (i != selectedAmountIndex) {
                for (int j = 0; j < amountGridView.getCount(); j++) {
                    TextView textView = ((TextView) amountGridView.getChildAt(j).findViewById(ResourceUtil.getId(WMFloatMoneyActivity.this, "mb_nums")));
                    LinearLayout layout = ((LinearLayout) amountGridView.getChildAt(j).findViewById(ResourceUtil.getId(WMFloatMoneyActivity.this, "mb_item")));
                    if (i == j) {
                        layout.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(WMFloatMoneyActivity.this, "wm_money_item_selected_bg")));
                        textView.setTextColor(getResources().getColor(ResourceUtil.getColorId(WMFloatMoneyActivity.this, "colorWhiteText")));
                    } else {
                        layout.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(WMFloatMoneyActivity.this, "wm_money_item_bg")));
                        textView.setTextColor(getResources().getColor(ResourceUtil.getColorId(WMFloatMoneyActivity.this, "colorBlueFocus")));
                    }
                }
            }
            // Real and total amounts are the same parsed value, so no fee or discount is applied
            // here. The cell's string must parse as an int.
            int realMoney = Integer.parseInt(((MoneyPresenter) presenter).amounts[i]);
            int totalMoney = Integer.parseInt(((MoneyPresenter) presenter).amounts[i]);
            realMoneyText.setText(String.valueOf(realMoney));
            totalMoneyText.setText(String.valueOf(totalMoney));
            WMLog.logError(customAmountEdit.toString());
            // The keyboard is closed for the preset cells only. Choosing the custom cell (last
            // index) leaves it open for typing.
            if (null != customAmountEdit && i != ((MoneyPresenter) presenter).amounts.length - 1) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(customAmountEdit.getWindowToken(), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The stat key carries the amount, e.g. "pay_money_click_30".
            statistics.reportStat("pay_money_click_" + realMoney);
            // Stored last, so the repaint check above compares against the previous selection.
            selectedAmountIndex = i;
        }

    };
    private TextWatcher customAmountWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Empty text, e.g. after deleting every digit, changes nothing, so the last slot keeps
            // its previous number. Integer.valueOf drops leading zeros, so "0050" is stored as
            // "50". The 5-character length filter keeps the value within 99999, so it fits an int.
            if (!"".equals(s.toString())) {
                ((MoneyPresenter) presenter).amounts[((MoneyPresenter) presenter).amounts.length - 1] = Integer.valueOf(s.toString()).toString();
                int newIndex = ((MoneyPresenter) presenter).amounts.length - 1;
                if (newIndex != selectedAmountIndex) {
                    for (int i = 0; i < amountGridView.getCount(); i++) {
                        TextView textView = (TextView) amountGridView.getChildAt(i).findViewById(ResourceUtil.getId(WMFloatMoneyActivity.this, "mb_nums"));
                        LinearLayout layout = (LinearLayout) amountGridView.getChildAt(i).findViewById(ResourceUtil.getId(WMFloatMoneyActivity.this, "mb_item"));
                        if (newIndex == i) {
                            layout.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(WMFloatMoneyActivity.this, "wm_money_item_selected_bg")));
                            textView.setTextColor(getResources().getColor(ResourceUtil.getColorId(WMFloatMoneyActivity.this, "colorWhiteText")));
                        } else {
                            layout.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(WMFloatMoneyActivity.this, "wm_money_item_bg")));
                            textView.setTextColor(getResources().getColor(ResourceUtil.getColorId(WMFloatMoneyActivity.this, "colorBlueFocus")));
                        }
                    }

                }
                //获取当前点击金额
                int realMoney = Integer.parseInt(((MoneyPresenter) presenter).amounts[newIndex]);
                int totalMoney = Integer.parseInt(((MoneyPresenter) presenter).amounts[newIndex]);
                realMoneyText.setText(String.valueOf(realMoney));
                totalMoneyText.setText(String.valueOf(totalMoney));
                WMLog.logError(customAmountEdit.toString());
                // newIndex is always the last index here, so this branch never hides the keyboard
                // while the user types.
                if (null != customAmountEdit && newIndex != ((MoneyPresenter) presenter).amounts.length - 1) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(customAmountEdit.getWindowToken(), 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                statistics.reportStat("pay_money_click_" + realMoney);
                // Typing also makes the custom cell the selection, so pressing pay uses the typed
                // value.
                if (selectedAmountIndex != ((MoneyPresenter) presenter).amounts.length - 1) {
                    selectedAmountIndex = ((MoneyPresenter) presenter).amounts.length - 1;
                }
            }
        }
    };
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            boolean flag = false;
            WMLog.logError("actionId=" + actionId);
            // The keyboard's next key on the custom field acts as the pay button. Returning true
            // consumes the action.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                payClickListener.onClick(payButton);
                flag = true;
            }
            return flag;
        }
    };
    private AdapterView.OnItemClickListener payWayClickListener = new AdapterView.OnItemClickListener() {


        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Only the tapped cell shows its check mark.
            for (int i = 0; i < payWayGridView.getCount(); i++) {
                ImageView imageView = (ImageView) payWayGridView.getChildAt(i).findViewById(ResourceUtil.getId(WMFloatMoneyActivity.this, "wm_money_payway_selected"));
                if (position == i) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
            // Each pay-way map carries its PaymentCenter.PayChannel under "key", and that channel
            // is what pay() receives.
            selectedPayWay = ((PaymentCenter.PayChannel) payWayAdapter.getItemMap(position).get("key"));
            selectedPayWayIndex = position;
        }

    };
    private View.OnClickListener payClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Acts only for the pay button's id. The editor action handler passes payButton, so it
            // gets through too.
            if (view.getId() == ResourceUtil.getId(WMFloatMoneyActivity.this, "wm_money_paybtn")) {
                statistics.reportStat("pay_click");
                if (null != customAmountEdit) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(customAmountEdit.getWindowToken(), 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Reads the selected slot. For the custom cell, this is the last number typed.
                String sNum = ((MoneyPresenter) presenter).amounts[selectedAmountIndex];
                // The text "其他金额" in the slot counts as 0, so the minimum check below rejects it.
                if (sNum.equals("其他金额")) {
                    sNum = "0";
                }

                WMLog.logError("sNum=" + sNum);
                // Example: "5" shows the toast and stops, while "10" continues.
                if (Integer.valueOf(sNum).intValue() < minAmount) {
                    CommonUtils.showToast("金额必须不小于" + minAmount + "元");
                    return;
                }
                if (selectedPayWay == PaymentCenter.PayChannel.none) {
                    CommonUtils.showDialog(WMFloatMoneyActivity.this, "请选择支付方式", null);
                    return;
                }
                // Integer.valueOf(...).toString() normalizes the string, e.g. "050" becomes "50".
                payInfo.setAmount(Integer.valueOf(sNum).toString());
                payInfo.setServerId("0");
                payInfo.setExtendInfo("充值" + sNum + "个M币");
                // Adding a long to a String concatenates, so the order id is the current time in
                // milliseconds followed by the user id.
                String orderId = System.currentTimeMillis() + SdkContext.getInstance().currentUser.getUserId();
                WMLog.logError("fucking," + orderId);
                payInfo.setOrderId(orderId);
                PaymentCenter.getInstance().pay(WMFloatMoneyActivity.this, selectedPayWay, payInfo, payListener, 0, false);
            }
        }
    };

    /**
     * Serves both the direct pay() call and onActivityResult. Each outcome shows a toast and
     * reports pay_failed or pay_success.
     */
    private WMPayListener payListener = new WMPayListener() {
        public void onPayFailed(WMError error) {
            CommonUtils.showToast(error.message);
            statistics.reportStat("pay_failed");
        }

        public void onPayCompleted() {
            CommonUtils.showToast("充值成功");
            statistics.reportStat("pay_success");
        }
    };


    @Override
    protected final BasePresenter createPresenter() {
        return new MoneyPresenter();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout name is chosen by orientation before super.onCreate is called. The view
        // lookups below come after that call.
        this.layoutName = "wm_activity_float_money";
        if (SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Portrait) {
            this.layoutName = "wm_activity_float_money_portrait";
        }
        super.onCreate(savedInstanceState);
        setTitle("充值M币");
        payButton = (TextView) findViewById(ResourceUtil.getId(this, "wm_money_paybtn"));
        payButton.setOnClickListener(payClickListener);
        realMoneyText = (TextView) findViewById(ResourceUtil.getId(this, "pay_real_money_txt"));
        totalMoneyText = (TextView) findViewById(ResourceUtil.getId(this, "pay_total_money_txt"));
        TextView qqTextView = (TextView) findViewById(ResourceUtil.getId(this, "wm_kefu_qq"));
        TextView wechatTextView = (TextView) findViewById(ResourceUtil.getId(this, "wm_kefu_wechat"));
        // Customer-service QQ and WeChat contacts come from the session data held in SdkContext.
        qqTextView.setText("QQ客服:" + SdkContext.getInstance().sessionData.getKefuQq());
        wechatTextView.setText("微信客服:" + SdkContext.getInstance().sessionData.getKefuWechat());
        amountGridView = (GridView) findViewById(ResourceUtil.getId(this, "nums_gridview"));
        //初始化充值金额
        ((MoneyPresenter) presenter).amountList = new ArrayList();
        ((MoneyPresenter) presenter).initAmounts();
        // The adapter gets the presenter's array itself, not a copy. The watcher's writes into the
        // last slot therefore show up in getItem and in the pay handler.
        amountAdapter = new AmountAdapter(((MoneyPresenter) presenter).amounts, this);
        amountGridView.setAdapter(amountAdapter);
        amountGridView.setOnItemClickListener(amountClickListener);
        // Posted so it runs after the grid is laid out: AmountAdapter sizes cells from the grid's
        // width and height, and the listener repaints child views. The synthetic click on position
        // 0 selects the first amount, and the listener ignores the freshly built view passed to
        // it.
        amountGridView.post(new Runnable() {
            public void run() {
                amountGridView.performItemClick(amountGridView.getAdapter().getView(0, null, null), 0, amountGridView.getAdapter().getItemId(0));
            }

        });
        this.payWayGridView = ((GridView) findViewById(ResourceUtil.getId(this, "ways_gridview")));
        // Each map needs "image" (a drawable id), "title", a Boolean "selected" and a PayChannel
        // under "key". PayWayAdapter and both selection paths read these.
        List<Map<String, Object>> payWays = MoneyPresenter.getPayWays(this);
        payWayAdapter = new PayWayAdapter(payWays, this);
        this.payWayGridView.setAdapter(payWayAdapter);
        this.payWayGridView.setOnItemClickListener(payWayClickListener);
        // Same deferred click on position 0, so a channel is selected by default and
        // selectedPayWay leaves none.
        this.payWayGridView.post(new Runnable() {
            public void run() {
                payWayGridView.performItemClick(payWayGridView.getAdapter().getView(0, null, null), 0, payWayGridView.getAdapter().getItemId(0));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands each activity result to PaymentCenter together with payListener, so outcomes
        // reported this way get the same toasts and stats as direct ones.
        PaymentCenter.getInstance().onActivityResult(requestCode, resultCode, data, payListener);
    }


    /**
     * Draws presenter.amounts as grid cells. Every position except the last shows plain text, and
     * the last one holds the custom-amount field.
     */
    final class AmountAdapter extends BaseAdapter {
        private String[] amounts;
        private Context mContext = null;

        public AmountAdapter(String[] amounts, Context context) {
            this.amounts = amounts;
            mContext = context;
        }

        public int getCount() {
            return amounts.length;
        }

        public Object getItem(int position) {
            return amounts[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // A new view is inflated on every call and convertView is ignored. Each call for the
            // last position therefore builds a fresh field with its own listeners.
            view = LayoutInflater.from(this.mContext).inflate(ResourceUtil.getLayoutId(this.mContext, "wm_money_item"), parent, false);
            // Each cell takes a third of the grid in both directions after reserving 6 px across
            // and 10 px down. For example, a 606×310 grid gives 200×100 cells.
            view.setLayoutParams(new AbsListView.LayoutParams((amountGridView.getWidth() - 6) / 3, (amountGridView.getHeight() - 10) / 3));
            final TextView amountText;
            amountText = ((TextView) view.findViewById(ResourceUtil.getId(this.mContext, "mb_nums")));
            final EditText amountInput;
            amountInput = ((EditText) view.findViewById(ResourceUtil.getId(this.mContext, "mb_input")));
            String amount = amounts[position];
            amountText.setText(amount);
            if (position == getCount() - 1) {
                amountText.setVisibility(View.GONE);
                amountInput.setVisibility(View.VISIBLE);
                // Kept on the activity so the listeners and the pay button can hide the keyboard
                // from it. It is replaced by whichever field was inflated last.
                customAmountEdit = amountInput;
                SpannableString ss = new SpannableString("其他金额");
                // 13 with dip=true sizes the hint at 13dp, independent of the field's text size.
                AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(13, true);
                ss.setSpan(sizeSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                customAmountEdit.setHint(new SpannedString(ss));
                customAmountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Caps the custom amount at 5 digits.
                customAmountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                customAmountEdit.setVisibility(View.VISIBLE);
                customAmountEdit.addTextChangedListener(customAmountWatcher);
                customAmountEdit.setOnEditorActionListener(editorActionListener);
                // Tapping a non-empty custom field reselects it with the same repaint, price
                // update and stat as the watcher. Switching back from a preset amount then reuses
                // the typed value.
                customAmountEdit.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (!"".equals(((EditText) v).getText().toString())) {
                            int newIndex = ((MoneyPresenter) presenter).amounts.length - 1;
                            if (newIndex != selectedAmountIndex) {
                                for (int i = 0; i < amountGridView.getCount(); i++) {
                                    TextView textView = (TextView) amountGridView.getChildAt(i).findViewById(ResourceUtil.getId(WMFloatMoneyActivity.this, "mb_nums"));
                                    LinearLayout layout = (LinearLayout) amountGridView.getChildAt(i).findViewById(ResourceUtil.getId(WMFloatMoneyActivity.this, "mb_item"));
                                    if (newIndex == i) {
                                        layout.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(WMFloatMoneyActivity.this, "wm_money_item_selected_bg")));
                                        textView.setTextColor(getResources().getColor(ResourceUtil.getColorId(WMFloatMoneyActivity.this, "colorWhiteText")));
                                    } else {
                                        layout.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(WMFloatMoneyActivity.this, "wm_money_item_bg")));
                                        textView.setTextColor(getResources().getColor(ResourceUtil.getColorId(WMFloatMoneyActivity.this, "colorBlueFocus")));
                                    }
                                }
                            }
                            //获取当前金额
                            int realMoney = Integer.parseInt(((MoneyPresenter) presenter).amounts[newIndex]);
                            int totalMoney = Integer.parseInt(((MoneyPresenter) presenter).amounts[newIndex]);
                            realMoneyText.setText(String.valueOf(realMoney));
                            totalMoneyText.setText(String.valueOf(totalMoney));
                            WMLog.logError(customAmountEdit.toString());
                            if (null != customAmountEdit && newIndex != ((MoneyPresenter) presenter).amounts.length - 1) {
                                try {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(customAmountEdit.getWindowToken(), 0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            statistics.reportStat("pay_money_click_" + realMoney);
                            selectedAmountIndex = (((MoneyPresenter) presenter).amounts.length - 1);
                        }
                        // Returning false lets the EditText handle the touch as usual.
                        return false;
                    }
                });
            } else {
                amountText.setVisibility(View.VISIBLE);
                amountInput.setVisibility(View.GONE);
            }
            return view;
        }
    }


    /**
     * Draws one cell per pay-way map: the icon, the title, and a check mark shown while the map's
     * "selected" flag is true.
     */
    final class PayWayAdapter extends BaseAdapter {
        private List<Map<String, Object>> payWays;
        private Context mContext = null;

        public PayWayAdapter(List<Map<String, Object>> payWays, Context context) {
            this.payWays = payWays;
            mContext = context;
        }

        public int getCount() {
            return payWays.size();
        }

        public Object getItem(int position) {
            return getItemMap(position);
        }

        public Map<String, Object> getItemMap(int position) {
            return payWays.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;

            WindowManager wm = WMFloatMoneyActivity.this.getWindowManager();
            Display display = wm.getDefaultDisplay();
            int height = 0;
            int width = 0;
            AbsListView.LayoutParams params = null;
            // Portrait cells are sized from the display: a quarter of 90% of the width and 14% of
            // 85% of the height. For example, 1080×1920 gives 243×228 px. Landscape keeps the
            // sizes from the inflated layout.
            if (SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Portrait) {
                height = (int) (display.getHeight() * 0.85D);
                width = (int) (display.getWidth() * 0.9D);
                params = new AbsListView.LayoutParams((int) (width * 0.25D), (int) (height * 0.14D));
                view = LayoutInflater.from(this.mContext).inflate(ResourceUtil.getLayoutId(this.mContext, "wm_money_payway_item_portrait"), parent, false);
                view.setLayoutParams(params);
            } else {
                view = LayoutInflater.from(this.mContext).inflate(ResourceUtil.getLayoutId(this.mContext, "wm_money_payway_item"), parent, false);
            }

            ImageView iconImage = ((ImageView) view.findViewById(ResourceUtil.getId(this.mContext, "wm_money_payway_image")));
            TextView titleText = ((TextView) view.findViewById(ResourceUtil.getId(this.mContext, "wm_money_payway_title")));
            final ImageView selectImageView = ((ImageView) view.findViewById(ResourceUtil.getId(this.mContext, "wm_money_payway_selected")));
            final Map<String, Object> map = getItemMap(position);
            iconImage.setImageResource((Integer) map.get("image"));
            titleText.setText(map.get("title").toString());
            // Unboxing requires every map to hold a Boolean under "selected", and a missing value
            // throws here.
            if ((Boolean) map.get("selected")) {
                selectImageView.setVisibility(View.VISIBLE);
            } else {
                selectImageView.setVisibility(View.GONE);
            }
            // Tapping the check mark sets "selected" to true only for this position and false for
            // every other map, then redraws through notifyDataSetChanged. It also makes this map's
            // channel the one used for payment.
            selectImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    for (int i = 0; i < payWays.size(); i++) {
                        if (i == position)
                            getItemMap(i).put("selected", true);
                        else {
                            getItemMap(i).put("selected", false);
                        }
                    }
                    notifyDataSetChanged();
                    selectedPayWay = ((PaymentCenter.PayChannel) map.get("key"));
                }
            });

            return view;
        }
    }
}

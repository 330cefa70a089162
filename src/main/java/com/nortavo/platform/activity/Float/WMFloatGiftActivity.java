/*
 * Gift-package centre. ArticleItems come from GiftPresenter, which onCreate asks to load. Each
 * row's button reports a "gift_get_click" statistic and asks the presenter to receive that gift by
 * id. The presenter answers through the GiftView callbacks: showLoading shows progress, and
 * showMessage or showGiftCode hide it. showMessage then shows a toast. showGiftCode opens a dialog
 * whose button copies the code. List rebuilds all go through handler message 1.
 */
package com.nortavo.platform.activity.Float;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.model.ArticleItem;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.presenter.Float.GiftPresenter;
import com.nortavo.platform.viewinterface.Float.GiftView;

import java.util.List;

public class WMFloatGiftActivity extends WMFloatBaseActivity implements GiftView {

    private ListView giftList;

    private GiftAdapter giftAdapter;

    /**
     * A what=1 message replaces the adapter with one over the presenter's current gift list, on
     * the looper of the thread that built the activity.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                giftAdapter = new GiftAdapter(WMFloatGiftActivity.this, ((GiftPresenter) presenter).getGifts());
                giftList.setAdapter(giftAdapter);
                break;
            }
            return false;
        }
    });

    @Override
    protected final BasePresenter createPresenter() {
        return new GiftPresenter();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void setTitle(int resId) {
        super.setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // One layout serves both orientations. Orientation only selects the row layout in the
        // adapter.
        layoutName = "wm_activity_float_gift";
        super.onCreate(savedInstanceState);
        setTitle("礼包中心");

        giftList = (ListView) findViewById(ResourceUtil.getId(this, "wm_gift_list"));
        ((GiftPresenter) presenter).loadGifts();
    }

    public final class GiftAdapter extends BaseAdapter {
        private List<ArticleItem> gifts;

        private Context context;

        @Override
        public final Object getItem(int position) {
            return getGift(position);
        }

        public GiftAdapter(Context context, List<ArticleItem> data) {
            this.gifts = data;
            this.context = context;
        }

        @Override
        public final int getCount() {
            return this.gifts.size();
        }

        private ArticleItem getGift(int position) {
            return gifts.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Landscape and portrait use different row layouts. Both get a quarter of the list's
            // height minus 2 px, so a 400 px list gives 98 px rows.
            if (SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Landscape) {
                view = LayoutInflater.from(this.context).inflate(ResourceUtil.getLayoutId(context, "wm_gift_item"), null);
            } else {
                view = LayoutInflater.from(this.context).inflate(ResourceUtil.getLayoutId(context, "wm_gift_item_portrait"), null);
            }
            view.setLayoutParams(new AbsListView.LayoutParams(giftList.getWidth(), giftList.getHeight() / 4 - 2));

            TextView titleTextView = (TextView) view.findViewById(ResourceUtil.getId(this.context, "wm_gift_title"));
            TextView contentTextView = (TextView) view.findViewById(ResourceUtil.getId(this.context, "wm_gift_content"));
            Button btn = (Button) view.findViewById(ResourceUtil.getId(this.context, "wm_gift_get"));

            // Final so the click listener can capture this row's gift id.
            final ArticleItem gift = getGift(position);

            String title = gift.getTitle();
            String content = gift.getContent();
            titleTextView.setText(title);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Uses the base statistics object, which is keyed by this screen's layout
                	// name.
                	statistics.reportStat("gift_get_click");
                    ((GiftPresenter) presenter).receiveGift(gift.getId());
                }
            });

            contentTextView.setText(content);
            return view;
        }
    }

    @Override
    public final void refreshGiftList() {
        handler.sendEmptyMessage(1);
    }

    @Override
    public final void showLoading() {
        CommonUtils.showLoading(this);
    }

    @Override
    public final void showMessage(String msg) {
        // Hides the loading indicator shown by showLoading before the result toast appears.
        CommonUtils.hideLoading(this);
        CommonUtils.showToast(msg);
    }

    @Override
    public final void showGiftCode(final String code) {
        CommonUtils.hideLoading(this);
    	// The code is copied whichever dialog button is pressed; which is only logged.
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WMLog.logDebug("which=" + which);
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(code);
                CommonUtils.showToast("复制成功");
                dialog.dismiss();
            }
        };
    	CommonUtils.showDialog(this, "礼包卡号", code, listener);
    }
}

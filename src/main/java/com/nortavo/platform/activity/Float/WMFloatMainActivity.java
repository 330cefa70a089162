/*
 * Shows the floating-panel home screen: a user header (name, coin balance, VIP level, avatar, a
 * marker, pay button), an auto-login switch and a grid of activity blocks. onCreate picks a
 * portrait or landscape layout from SdkContext and wires the listeners. onResume asks
 * FloatMainPresenter to refresh the user info and the blocks, and the presenter answers through
 * showUserInfo and showBlockList. Those post messages 2 and 1 to a main-thread Handler, which
 * fills the views from SdkContext.sessionData and the presenter's blocks list. A shared busy flag,
 * cleared on each resume, lets the red-packet and VIP pages open only once until the activity
 * resumes again.
 */
package com.nortavo.platform.activity.Float;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ImageLoaderHelper;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.model.ActivityItem;
import com.nortavo.platform.model.AutoLoginStore;
import com.nortavo.platform.model.UserInfo;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.presenter.Float.FloatMainPresenter;
import com.nortavo.platform.viewinterface.Float.FloatMainView;

import java.util.List;

public class WMFloatMainActivity extends WMFloatBaseActivity implements FloatMainView {
    /**
     * Grid adapter over the list it is given. handleMessage passes it the presenter's blocks, so
     * the item count and each cell follow that list.
     */
    public final class BlockGridAdapter extends BaseAdapter {
        private Context mContext;
        private List<ActivityItem> models;

        public BlockGridAdapter(Context context, List<ActivityItem> items) {
            mContext = context;
            models = items;
        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Object getItem(int position) {
            return models.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View buildingView;
            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();
            if(SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Portrait) {
                buildingView = LayoutInflater.from(mContext).inflate(ResourceUtil.getLayoutId(mContext, "wm_info_grid_item_portrait"), null);
                int height = (int)(display.getHeight() * 0.85);
                int width = (int)(display.getWidth() * 0.9);
                AbsListView.LayoutParams layoutparam = new AbsListView.LayoutParams((int)(width * 0.2), (int)(height * 0.18));
                buildingView.setLayoutParams(layoutparam);
            }
            else {
                buildingView = LayoutInflater.from(mContext).inflate(ResourceUtil.getLayoutId(mContext, "wm_info_grid_item"), null);
                int height = (int)(display.getHeight() * 0.8);
                int width = (int)(display.getWidth() * 0.8);
                AbsListView.LayoutParams layoutparam = new AbsListView.LayoutParams(width / 6, height / 4);
                buildingView.setLayoutParams(layoutparam);
            }


            ImageView image = (ImageView)buildingView.findViewById(ResourceUtil.getId(mContext, "wm_info_block_image"));
            ImageView hasNewImage = (ImageView)buildingView.findViewById(ResourceUtil.getId(mContext, "wm_info_block_image_hasnew"));
            TextView title = (TextView)buildingView.findViewById(ResourceUtil.getId(mContext, "wm_info_block_text"));

            ActivityItem item = models.get(position);

            String titlestr = item.getName();
            String imageurl = item.getIcon();
            int newcount = item.getHasNew();
            // The icon loads through ImageLoaderHelper with no listener, so the cell is returned
            // before the image arrives.
            ImageLoaderHelper.displayImage(imageurl, image, mContext, null);
            title.setText(titlestr);

            // The new-content badge shows only for a positive hasNew count; zero or a negative
            // count hides it with GONE, which also frees its space.
            if(newcount > 0) {
                hasNewImage.setVisibility(View.VISIBLE);
            }
            else {
                hasNewImage.setVisibility(View.GONE);
            }
            return buildingView;
        }
    }

    private TextView usernameText, moneyText, autoLoginText, redPacketMoneyText;
    Switch autoLoginSwitch;
    ImageView faceImage;
    private ImageView hasNewImage;
    private Button payButton;
    private TextView signButtonText;
    private GridView blockGrid;
    private BlockGridAdapter blockAdapter;
    private int gridWidth;

    private ProgressBar vipProgress;
    private TextView vipLevelText, vipNextLevelText;
    private TextView vipText;
    /**
     * Guards the red-packet pages (grid block 999 and the header listener) and the VIP page. It is
     * set when one of them starts and reset to false in onResume.
     */
    Boolean busy = false;
    @Override
    protected BasePresenter createPresenter() {
        return new FloatMainPresenter();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutName = "wm_activity_floatpanel_new";
        // The portrait layout name replaces the landscape default before super.onCreate is called.
        if(SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Portrait) {
            layoutName = "wm_activity_floatpanel_portrait";
        }
        super.onCreate(savedInstanceState);
        blockGrid = (GridView)findViewById(ResourceUtil.getId(this, "wm_info_blocklist"));
        usernameText = (TextView) findViewById(ResourceUtil.getId(this, "wm_info_username"));
        moneyText = (TextView) findViewById(ResourceUtil.getId(this, "wm_info_money"));
        payButton = (Button) findViewById(ResourceUtil.getId(this, "wm_info_pay_button"));
        signButtonText = (TextView) findViewById(ResourceUtil.getId(this, "wm_info_sign_button"));
        hasNewImage = (ImageView) findViewById(ResourceUtil.getId(this, "wm_info_block_image_hasnew"));

        faceImage = (ImageView)findViewById(ResourceUtil.getId(this, "wm_info_face"));

        autoLoginSwitch = (Switch) findViewById(ResourceUtil.getId(this, "wm_autologin_ckbox"));
        autoLoginText = (TextView) findViewById(ResourceUtil.getId(this, "wm_autologin_txt"));
        ImageView redPacketImage = (ImageView) findViewById(ResourceUtil.getId(this, "wm_info_redpacket"));
        vipText = (TextView) findViewById(ResourceUtil.getId(this, "wm_info_vip"));

        // Shows the name known at creation; onResume and user-info message 2 overwrite it later.
        usernameText.setText(FloatMainPresenter.getUserName());

        // Only portrait looks up the VIP progress views, and only landscape looks up the
        // red-packet and sign-image views, so the other orientation's fields stay null.
        // handleMessage case 2 branches on the same orientation and so touches only the fields set
        // here.
        if(SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Portrait) {
            vipProgress = (ProgressBar)findViewById(ResourceUtil.getId(this, "wm_info_vip_progress"));
            vipLevelText = (TextView)findViewById(ResourceUtil.getId(this, "wm_info_vip_level"));
            vipNextLevelText = (TextView)findViewById(ResourceUtil.getId(this, "wm_info_vip_next_level"));
        }
        else {
            redPacketMoneyText = (TextView)findViewById(ResourceUtil.getId(this, "wm_info_redpacket_money"));
            ImageView signImage = (ImageView)findViewById(ResourceUtil.getId(this, "wm_info_sign_button_bg"));
            signImage.setOnClickListener(signClickListener);
            redPacketMoneyText.setOnClickListener(redPacketClickListener);
            redPacketImage.setOnClickListener(redPacketClickListener);

        }
        gridWidth = blockGrid.getWidth();
        blockGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        blockGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the presenter's blocks list, which is the same list the
                // adapter was built over in handleMessage case 1.
                ActivityItem model = ((FloatMainPresenter) presenter).blocks.get(position);

                // Block id 999 opens the red-packet web page under the busy guard instead of
                // loading a class by name.
                if (model.getId() == 999) {
                    if(!busy) {
                        busy = true;
                        statistics.reportStat("main_redpacket_click");
                        Intent intent = new Intent(WMFloatMainActivity.this, WMFloatWebViewNewActivity.class);
                        intent.putExtra("url", SdkConfig.userRedpacketUrl);
                        intent.putExtra("ext_url", SdkConfig.userRedpacketInfoUrl);
                        intent.putExtra("title", "红包使用规则");
                        startActivity(intent);
                    }
                }
                else {
                    WMLog.logError(model.getActivityName());
                    // An empty class name, or one that names no class, makes the block do nothing
                    // on click.
                    if(!"".equals(model.getActivityName())) {
                        Intent intent = new Intent();
                        try {
                            // The block's activity name is loaded by reflection. Any exception
                            // here returns before a statistic is reported or anything is started.
                            Class<?> cl = Class.forName(model.getActivityName());
                            intent.setClass(WMFloatMainActivity.this, cl);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        // The url and title extras are added only when the block has a path;
                        // otherwise the target starts with no extras.
                        if (model.getPath() != null) {
                            intent.putExtra("url", model.getPath());
                            intent.putExtra("title", model.getName());
                        }
                        statistics.reportStat("model_" + model.getId() + "_click");
                        // Block id 1 also notifies the presenter before its activity is started.
                        if(model.getId() == 1) {
                            ((FloatMainPresenter)presenter).onFirstBlockClick();
                        }
                        startActivity(intent);
                    }
                }
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless the host app has registered a pay listener. With one,
                // loading is shown, the click is reported, pay() is called and then the pay
                // confirmation dialog opens, in that order.
                if(SdkContext.getInstance().payListener != null) {
                    CommonUtils.showLoading(WMFloatMainActivity.this);
                    statistics.reportStat("main_pay_click");
                    SdkContext.getInstance().payListener.pay();
                    CommonUtils.showPayConfirmDialog(WMFloatMainActivity.this);
                }
            }
        });
        signButtonText.setOnClickListener(signClickListener);

        // The stored flag and the autoLogin field are written together so they stay in step.
        autoLoginSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    AutoLoginStore.saveAutoLogin(WMFloatMainActivity.this, "1");
                    SdkContext.getInstance().autoLogin = true;
                }
                else {
                    AutoLoginStore.saveAutoLogin(WMFloatMainActivity.this, "0");
                    SdkContext.getInstance().autoLogin = false;
                }
            }
        });

        // The listener is attached before the initial state is set. If the stored flag differs
        // from the switch's layout default, the listener runs and writes the same value back to
        // the store and to SdkContext.
        autoLoginSwitch.setChecked(SdkContext.getInstance().autoLogin);
        vipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // busy is cleared in onResume, so like the other guarded pages the VIP page opens
                // once per resume.
                if(!busy) {
                    busy = true;
                    statistics.reportStat("main_vipicon_click");
                    Intent intent = new Intent(WMFloatMainActivity.this, WMFloatWebViewNewActivity.class);
                    intent.putExtra("url", SdkConfig.userVipUrl);
                    intent.putExtra("title", "无名VIP特权");
                    startActivity(intent);
                }
            }
        });
        //点击文字切换自动登录开关
        autoLoginText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                autoLoginSwitch.toggle();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing busy here lets the guarded red-packet and VIP pages open again once the user
        // comes back from one.
        busy = false;
        ((FloatMainPresenter)presenter).refreshUserInfo();
        ((FloatMainPresenter)presenter).refreshBlocks();
        // Sets the name at once; the presenter's user-info result can replace it through
        // showUserInfo and message 2.
        usernameText.setText(FloatMainPresenter.getUserName());
    }

    /**
     * It is built as a field initializer on the thread that creates the activity, so it handles
     * messages on the main looper. showBlockList and showUserInfo can therefore be called from
     * another thread while the view updates still run on the main thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 builds a new adapter over the presenter's current blocks list each
                    // time, so the grid is rebuilt on every refresh.
                    blockAdapter = new BlockGridAdapter(WMFloatMainActivity.this, ((FloatMainPresenter)presenter).blocks);
                    blockGrid.setAdapter(blockAdapter);
                    break;
                case 2:
                    // Message 2 needs sessionData to be set. In portrait it also needs
                    // getNextProcess to be a decimal integer string, because parseInt throws
                    // NumberFormatException otherwise.
                    UserInfo userInfo = SdkContext.getInstance().sessionData;
                    usernameText.setText(userInfo.getUsername());
                    moneyText.setText("M币余额：" + userInfo.getMoney());
                    if(SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Portrait) {
                        vipNextLevelText.setText("V" + userInfo.getNextVipLevel());
                        vipProgress.setProgress(Integer.parseInt(userInfo.getNextProcess()));
                        vipLevelText.setText("V" + userInfo.getVipLevel());
                        vipText.setText("VIP" + userInfo.getVipLevel());
                    }
                    else {
                        vipText.setText("V" + userInfo.getVipLevel());
                        redPacketMoneyText.setText("红包余额：" + userInfo.getRedpacketValue());
                    }
                    // Only the completion callback acts. It sets the bitmap on the view found by
                    // tag within faceImage and its children, so it applies only when a tag equals
                    // the image URI. Start, failure and cancel are ignored.
                    ImageLoaderHelper.displayImage(userInfo.getFace(), faceImage, WMFloatMainActivity.this, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (loadedImage != null) {
                                        ImageView iv = (ImageView) faceImage
                                                .findViewWithTag(imageUri);
                                        if (iv != null) {
                                            iv.setImageBitmap(loadedImage);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            }
                    );
                    if(userInfo.isShowPay()) {
                        payButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        payButton.setVisibility(View.GONE);
                    }

                    // A sign value of 0 shows the hasNewImage marker; any other value hides it.
                    if(userInfo.getSign() == 0) {
                        hasNewImage.setVisibility(View.VISIBLE);
                    } else {
                        hasNewImage.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets Handler also run its own handleMessage, which does nothing
            // because the Handler is not subclassed.
            return false;
        }
    });

    @Override
    public void showBlockList() {
        handler.sendEmptyMessage(1);
    }

    @Override
    public void showUserInfo() {
        handler.sendEmptyMessage(2);
    }

    /**
     * Opens the sign-in web page with an empty ext_url. It is shared by the sign text and, in
     * landscape, the sign image, and it neither checks nor sets busy.
     */
    View.OnClickListener signClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            statistics.reportStat("main_sign_click");
            Intent intent = new Intent(WMFloatMainActivity.this, WMFloatWebViewNewActivity.class);
            intent.putExtra("url", SdkConfig.userSignUrl);
            intent.putExtra("ext_url","");
            intent.putExtra("title", "签到");
            startActivity(intent);
        }
    };

    /**
     * Shared by the landscape red-packet image and text. It opens the same page as grid block 999,
     * under the same busy guard.
     */
    View.OnClickListener redPacketClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!busy) {
                busy = true;
                statistics.reportStat("main_redpacket_click");
                Intent intent = new Intent(WMFloatMainActivity.this, WMFloatWebViewNewActivity.class);
                intent.putExtra("url", SdkConfig.userRedpacketUrl);
                intent.putExtra("ext_url", SdkConfig.userRedpacketInfoUrl);
                intent.putExtra("title", "红包使用规则");
                startActivity(intent);
            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs each time the activity's window attaches. On the way out, closeActivity and the
        // back key call showFloatPanel on the same platform instance.
        WMPlatform.getInstance().destory();
    }

    @Override
    protected void closeActivity() {
        WMPlatform.getInstance().showFloatPanel();
        super.closeActivity();
    }

    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event, not an auto-repeat, shows the float panel and finishes. Every
        // other key, and each repeated back event, returns false without calling super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            WMPlatform.getInstance().showFloatPanel();
            finish();
            return true;
        } else {
            return false;
        }

    }

}

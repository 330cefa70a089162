/*
 * Runs the payment screen. applyPayConfig reads the server's channel and red packet settings, the
 * view picks a channel through checkChannelAvailable, and pay hands the order to PaymentCenter
 * with the shared payListener. payListener turns PaymentCenter outcomes into view updates and
 * calls to the external listener, and payCompleted lets cancelPay tell a finished payment from an
 * abandoned one. requestPayParams separately posts a signed order request and passes the returned
 * params string to the view. payInfo and currentUser must be in place, so applyPayConfig is
 * expected to run before requestPayParams and pay.
 */
package com.nortavo.platform.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ExceptionReporter;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.listener.WMPayListener;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.model.WMPayInfo;
import com.nortavo.platform.pay.center.PaymentCenter;
import com.nortavo.platform.pay.center.PaymentCenter.PayChannel;
import com.nortavo.platform.request.PassThroughRequest;
import com.nortavo.platform.viewinterface.PayView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PayPresenter extends BasePresenter<PayView> {

    /**
     * Stays none until checkChannelAvailable runs, and pay refuses to proceed while it is none.
     */
    private PayChannel payChannel = PayChannel.none;

    /**
     * Filled from comma-separated server lists in applyPayConfig. Null or empty means no
     * restriction in isChannelSupported and checkChannelAvailable.
     */
    private ArrayList<Integer> supportList = null;
    private ArrayList<Integer> redPacketSupportList = null;
    private boolean priorityAlipay = false;
    private boolean canUseRedPacket = false;
    private int redPacket = 0;
    private int realMoney = 0;

    /**
     * After applyPayConfig it equals canUseRedPacket, and setUseRedPacket can change it
     * afterwards.
     */
    private boolean useRedPacket = false;

    /**
     * Set only by payListener; cancelPay reports a cancel error only while it is false.
     */
    private boolean payCompleted = false;

    private WMPayListener externalListener;
    private WMPayInfo payInfo;

    /**
     * Created with the no-argument constructor, so messages are handled on the thread that built
     * the presenter. msg.obj must be an Activity, and the channel, payInfo and red packet choice
     * are read when the message is handled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
        	Activity activity = (Activity) msg.obj;
            PaymentCenter.getInstance().pay(activity, payChannel, payInfo, payListener, useRedPacket);
        }
    };

    private WMPayListener payListener = new WMPayListener() {

        @Override
        public final void onPayFailed(WMError error) {
            // Failures go only to the view and the log here; the external listener learns of an
            // unfinished payment through cancelPay.
            payCompleted = false;

            try {
                getView().onPayFinished(error.message, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (payChannel == PayChannel.alipay) {
                WMLog.logError("支付宝支付失败，msg=" + error.message);

            } else if (payChannel == PayChannel.unionpay) {
                WMLog.logError("银联支付失败，msg=" + error.message);

            } else if (payChannel == PayChannel.sftcard) {
                WMLog.logError("易宝支付失败，msg=" + error.message);

            } else if (payChannel == PayChannel.weixin) {
                WMLog.logError("微信支付失败，msg=" + error.message);
            }
        }

        @Override
        public final void onPayCompleted() {
            if (payChannel == PayChannel.alipay) {
                WMLog.logDebug("支付宝支付成功");

            } else if (payChannel == PayChannel.unionpay) {
                WMLog.logDebug("银联支付成功");

            } else if (payChannel == PayChannel.sftcard) {
                WMLog.logDebug("易宝支付成功----信息提交成功");

                // For sftcard the view first gets a message that the details were submitted and
                // await confirmation, then the generic success update below.
                try {
                    getView().onPayFinished("信息已提交，请等待确认后发货", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (payChannel == PayChannel.weixin) {
                WMLog.logDebug("微信支付成功");
            }

            // Marked before the external listener runs, so a cancelPay triggered from that
            // callback no longer reports a cancel.
            payCompleted = true;

            if (externalListener != null) {
                externalListener.onPayCompleted();
            }

            try {
                getView().onPayFinished("", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public final void applyPayConfig(String json) {
    	if (SdkContext.getInstance().currentUser == null) {
    		//提示
        	if (SdkContext.getInstance().payListener != null) {
        		SdkContext.getInstance().payListener.onPayFailed(WMError.getNotLoginError());
        	}
        	try {
        		getView().onPayFinished("请先登录", true);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    	}
    	
    	//是否已完成实名认证
    	boolean isRealUser = true;
    	
    	//赋值
    	externalListener = SdkContext.getInstance().payListener;
    	payInfo = SdkContext.getInstance().payInfo;
    	
    	//支付通道
    	try {
			// Old lists are dropped and rebuilt. If parsing fails partway, supportList may hold
			// only some of the channels, and the fields parsed later keep their previous values.
			if (supportList != null) {
				supportList.clear();
				supportList = null;
			}
	    	supportList = new ArrayList<Integer>();
	    	
	    	JSONObject object = new JSONObject(json);
	    	
	    	//支持支付通道列表
	    	String[] chArray = object.getString("pay_ch_config").split(",");
			// split(",") turns "2,3" into [2, 3]. A blank or non-numeric entry throws
			// NumberFormatException, which the catch below handles.
			for (String string : chArray) {
				supportList.add(Integer.parseInt(string));
			}
			WMLog.logDebug("mSupportList=" + supportList);
			
			if (redPacketSupportList != null) {
				redPacketSupportList.clear();
				redPacketSupportList = null;
			}
			redPacketSupportList = new ArrayList<Integer>();
			
			//支持红包支付通道列表
			String[] rpChArray = object.getString("pay_ch_red_packet_config").split(",");
			for (String string : rpChArray) {
				redPacketSupportList.add(Integer.parseInt(string));
			}
			WMLog.logDebug("mSupportRedPacketList=" + redPacketSupportList);
			
			//支付宝优先控制码
			priorityAlipay = object.getInt("priority_use_aliay") == 1;
			
			// isRealUser keeps its default of true when parsing fails before this key, so such a
			// failure never triggers the certification check.
			isRealUser = object.getInt("is_real_user") == 1;
			
			//可用红包(0不可用，1可用)
			canUseRedPacket = object.getInt("can_use_redpacket") == 1;
			// The red packet is used by default whenever the server allows it.
			useRedPacket = false;
			if(canUseRedPacket){
				useRedPacket = true;
			}
			//红包金额
			redPacket = object.getInt("redpacket");
			
			//使用完红包抵扣部分后需要真实支付的金额
			realMoney = object.getInt("real_money");
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionReporter.reportException(e);
		}
    	
    	// Example: with isRealUser false, certPayCheck 1 and a limit of 500, an amount of "600"
    	// opens certification while "400" does not. The amount must be an integer string.
    	if (!isRealUser && SdkConfig.certPayCheck == 1 && Integer.parseInt(payInfo.getAmount()) >= SdkConfig.certPayLimitMoney) {
    		try {
    			getView().openCertActivity();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    public final boolean getCanUseRedPacket(){
    	return canUseRedPacket;
    }
    
    public final int getRedPacket(){
    	return redPacket;
    }
    
    public final int getRealMoney(){
    	return realMoney;
    }

    //服务器下单
    public final void requestPayParams(final View v) {
     	String pub_key = SdkContext.getInstance().appId;
    	// Needs a logged-in user and the payInfo set by applyPayConfig; if either is null, this
    	// throws NullPointerException.
    	String uid =SdkContext.getInstance().currentUser.getUserId();
    	String time = "" + System.currentTimeMillis();
    	// The token is the MD5 of time, amount, uid, server id, app id and device id joined
    	// without separators, and the same values are also sent one by one below.
    	String tp = time + payInfo.getAmount() + uid + payInfo.getServerId() + pub_key + CommonUtils.getDeviceId();
    	String token = CommonUtils.getMD5(tp);

        Map<String,String> params = new HashMap<String,String>();
        params.put("pub_key", pub_key);
        params.put("uid", uid);
        params.put("psid", payInfo.getServerId());
        params.put("mid", CommonUtils.getDeviceId());
        params.put("amount", payInfo.getAmount());
        params.put("chid", SdkContext.getInstance().gameId);
        params.put("time", time);
        params.put("token", token);
        params.put("type", "1");

        PassThroughRequest request = new PassThroughRequest();
        request.post(SdkConfig.payCoinUrl, params, false, new HttpCallback() {

            @Override
            public final void onFailure(WMError error) {
            	try {
					getView().showLoadError(v);
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionReporter.reportException(e);
				}
            }

            @Override
            public final void onResponse(HttpEntity httpEntity) {
                if (httpEntity.success) {
                    try {
                    	// The reply's params string goes to the view unchanged; a missing value
                    	// shows the load error instead.
                    	String params = (String) httpEntity.data.get("params");
                    	if (params == null) {
                    		WMLog.logError("params is null");
			            	getView().showLoadError(v);
                    	} else {
                    		WMLog.logDebug("params=" + params);
    			            getView().showUserMoney(v, params);
                    	}
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                } else {
                	try {
						getView().showLoadError(v);
					} catch (Exception e) {
						e.printStackTrace();
						ExceptionReporter.reportException(e);
					}
                }
            }
        });
    }

    //检查指定支付通道是否可用
    public final void checkChannelAvailable(PayChannel payChannel) {
        // Stored before any check, so the chosen channel is kept for pay even if the red packet
        // handling fails.
        this.payChannel = payChannel;

        try {
            boolean available = true; // 默认每个通道都可用

            // redPacketSupportList ids map to channels as follows: 1 wumingb, 2 alipay, 3 weixin,
            // 4 unionpay, 5 to 7 sftcard and 8 sftweixin. For example, [2, 3] allows red packets
            // for alipay and weixin only.
            if (redPacketSupportList != null && redPacketSupportList.size() > 0) {
                available = false;
                for (final Integer tempId : redPacketSupportList) {
                	if (tempId == 1 && payChannel == PayChannel.wumingb) {
                        available = true;
                        break;
                    } else if (tempId == 2 && payChannel == PayChannel.alipay) {
                        available = true;
                        break;
                    } else if (tempId == 3 && payChannel == PayChannel.weixin) {
                        available = true;
                        break;
                    } else if (tempId == 4 && payChannel == PayChannel.unionpay) {
                        available = true;
                        break;
                    } else if ((tempId == 5 && payChannel == PayChannel.sftcard) || (tempId == 6 && payChannel == PayChannel.sftcard) || (tempId == 7 && payChannel == PayChannel.sftcard)) {
                        available = true;
                        break;
                    } else if (tempId == 8 && payChannel == PayChannel.sftweixin) {
                        available = true;
                        break;
                    }
                }
            }
            
            if (available) {
            	// On an allowed channel the view gets the server permission and the current
            	// choice; on a channel that is not allowed, red packets are hidden.
            	getView().setRedPacketVisibility(canUseRedPacket, useRedPacket);
            } else {
            	getView().setRedPacketVisibility(false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps server ids to channel numbers: 1 to 4, 2 to 0, 3 to 1, 4 to 2, 5 to 7 to 3, and 8 to 5.
     * For example, supportList [2, 3] accepts channels 0 and 1 and rejects 4. A null or empty list
     * accepts every channel.
     */
    public final boolean isChannelSupported(int channel) {
        if (supportList != null && supportList.size() > 0) {
            for (final Integer support : supportList) {
                if ((support == 1 && channel == 4)
                        || (support == 2 && channel == 0)
                        || (support == 3 && channel == 1)
                        || (support == 4 && channel == 2)
                        || ((support == 5 || support == 6 || support == 7) && channel == 3)
                		|| (support == 8 && channel == 5)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    public final void cancelPay() {
    	// Only an unfinished payment is reported as cancelled; the float panel is shown either
    	// way.
    	if (externalListener != null && !payCompleted) {
    		externalListener.onPayFailed(WMError.getPayCancelError());
    	}
    	
    	try {
			getView().showFloatPanel();
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionReporter.reportException(e);
		}
    }

    public final WMPayInfo getPayInfo() {
        return payInfo;
    }

    public final PayChannel getPayChannel() {
        return payChannel;
    }

    public final void setUseRedPacket(boolean isUse) {
        useRedPacket = isUse;
    }

    public final void payByCard(final Activity activity, String number, String password, String money) {
        // Card payments bypass pay and payChannel but still report through payListener.
        PaymentCenter.getInstance().startCardPay(activity, number, password, money, payInfo, payListener);
    }

    public final void pay(final Activity activity, boolean showpop) throws Exception {
        if (payChannel != PayChannel.none) {
            // sftcard with showpop opens the card dialog; without showpop it falls through to the
            // generic branch below.
            if (showpop
                    && payChannel == PayChannel.sftcard) {

                getView().showSftCardDialog();

            } else if (payChannel == PayChannel.wumingb) {
                if (showpop) { //是否要弹出对话框
                    getView().showWumingbDialog();
                } else {
                    // The direct wumingb payment always passes false for the red packet flag,
                    // whatever useRedPacket holds.
                    PaymentCenter.getInstance().pay(activity, payChannel, payInfo, payListener, false);
                }
            } else {
                PaymentCenter.getInstance().pay(activity, payChannel, payInfo, payListener, useRedPacket);
            }
        } else {
        	getView().onPayFinished("请选择支付方式", false);
        }
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passing payListener here means results of activities started by PaymentCenter reach the
        // same listener as direct payments.
        PaymentCenter.getInstance().onActivityResult(requestCode, resultCode, data, payListener);
    }
}

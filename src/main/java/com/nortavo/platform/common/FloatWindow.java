/*
 * Shows a draggable floating button in the current activity's window. After each release it slides
 * to the nearest screen edge, and it half-hides there after a spell with no touch. show() rebuilds
 * the window every time: it restores the last dragged position from SdkContext, picks the icon by
 * the new-mail flag, and sends a new-mail check whose reply can rebuild it again through
 * MSG_UPDATE. The touch listener, the dock Timer and the main-looper handler share the position
 * and animation fields. The Timer only posts messages, so layout changes happen in handleMessage
 * on the main thread.
 */
package com.nortavo.platform.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.nortavo.platform.activity.Float.WMFloatMainActivity;
import com.nortavo.platform.request.PassThroughRequest;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 悬浮窗口
 */
public final class FloatWindow {

	/**
	 * Lazily created by getInstance; each show() on it first closes whatever window it put up
	 * before.
	 */
	private static FloatWindow instance = null;

	private Activity activity;

	private Button floatButton;

	private RelativeLayout rootLayout;

	/**
	 * Static so CheckCallback can read it. It is true from show() until close() or a failed
	 * addView, and the handler drops every message while it is false.
	 */
	static boolean showing = false;

	private WindowManager.LayoutParams wmParams;

	private WindowManager windowManager;

	/**
	 * Pixel width read in show(). The two dock positions are x = 0 and x = screenWidth, and half
	 * of it splits left from right.
	 */
	private int screenWidth;

	// 标志位：悬浮按钮是否被停靠在屏幕边界
	private boolean hidden = false;

	// 状态栏高度的缓存
	private int statusBarHeight;

	private boolean statusBarChecked = false;

	/**
	 * Where the finger landed inside the button on ACTION_DOWN; it is subtracted from raw
	 * coordinates while dragging so the button keeps that grip point under the finger.
	 */
	private float touchOffsetX;

	private float touchOffsetY;

	// 如果touched为true，表明用户刚与悬浮按钮有过交互，这时定时任务会跳过这一次停靠，并把touched置为false
	private boolean touched;

	/**
	 * Signed pixels from startX to the chosen edge: positive slides left to 0, negative slides
	 * right to screenWidth.
	 */
	private int dockDistance;

	// 自定义的计时器，主要用于周期性检查悬浮按钮是否应该被停靠
	private Timer dockTimer;

	// 首次检测前的延迟倍数，单位为5秒
	private int delayFactor = 1;

	/**
	 * 移动一整个屏幕宽度所用的动画步数，每步间隔16ms
	 */
	private final static int SPEED_NORMAL = 40;

	/**
	 * Slide state for MSG_STEPPED_DOCK: step counts up from 0 toward count, one 16 ms tick each,
	 * starting from startX.
	 */
	private int step = 0;

	private int startX;

	private int count;

	/**
	 * MSG_DOCK comes from the dock Timer and half-hides the button, MSG_STEPPED_DOCK advances the
	 * slide, and MSG_UPDATE rebuilds the whole window.
	 */
	private final static int MSG_DOCK = 291;

	final static int MSG_STEPPED_DOCK = 292;

	final static int MSG_UPDATE = 293;

	/**
	 * 为了支持通过定时任务触发悬浮按钮的停靠操作，生成这样一个Handler
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public final void handleMessage(final Message msg) {
			if (!showing) {
				return;
			}
			if (msg.what == MSG_DOCK) {
				// Puts the window flush against the button's side and gives the button a negative
				// margin of half its width, so half of it sits off screen. Alpha 80 dims it, and
				// cancelling the timer stops repeat docks until the next release schedules one.
				hidden = true;
				if (isOnLeft()) {
					wmParams.x = 0;
					((RelativeLayout.LayoutParams) floatButton.getLayoutParams()).leftMargin = -floatButton.getWidth() / 2;
				} else {
					wmParams.x = screenWidth;
					((RelativeLayout.LayoutParams) floatButton.getLayoutParams()).rightMargin = -floatButton.getWidth() / 2;
				}
				floatButton.getBackground().setAlpha(80);
				windowManager.updateViewLayout(rootLayout, wmParams);
				if (dockTimer != null) {
					dockTimer.cancel();
				}
			} else if (msg.what == MSG_STEPPED_DOCK) {
				// Release at x 300 on width 1080 gives count 11, and each tick sets x = 300 -
				// step*300/11. The pass with step 11 lands exactly on 0. The next message fails
				// both tests, which ends the self-posting chain. The timer is rescheduled when
				// step reaches count.
				if (count > 0 && step <= count) {
					wmParams.x = startX - (step * dockDistance) / count;
					windowManager.updateViewLayout(rootLayout, wmParams);
					step = step + 1;
					if (step == count) {
						scheduleDock();
					}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(MSG_STEPPED_DOCK);
						}
					}, 16);
				} else if (count == 0 && step <= count) {
					if (wmParams.x <= screenWidth / 2) {
						wmParams.x = 0;
					} else {
						wmParams.x = screenWidth;
					}
					windowManager.updateViewLayout(rootLayout, wmParams);
					step = step + 1;
					scheduleDock();
				}
			} else if (msg.what == MSG_UPDATE) {
				// Rebuilds on the activity held by SdkContext so the icon matches the changed mail
				// flag.
				getInstance().show((Activity) SdkContext.getInstance().mContext);
			}
		}
	};

	public static FloatWindow getInstance() {
		if (instance == null) {
			instance = new FloatWindow();
		}
		return instance;
	}

	public final void show(final Activity activity) {
		// Try to avoid the creation of multiple floatButton
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// Removes the previous window and cancels its timer before the shared fields below are
		// overwritten, so repeated calls leave one button.
		this.close();

		showing = true;
		this.activity = activity;

		// Cleared because the status bar height is looked up per activity by getStatusBarHeight.
		statusBarHeight = 0;
		statusBarChecked = false;

		windowManager = activity.getWindowManager();
		wmParams = new WindowManager.LayoutParams();
		// TYPE_APPLICATION ties the window to the activity, FLAG_NOT_FOCUSABLE leaves key input
		// with the activity, and START|TOP makes x and y offsets from the top-left corner.
		wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.START | Gravity.TOP;
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		WMLog.logError("screenWidth=" + screenWidth + ",screenHeigth="
				+ screenHeight);

		// 初始化floatButton的初始位置：使用上次记录的位置
		wmParams.x = SdkContext.getInstance().floatX;
		// floatX and floatY hold the last dragged x and y. A y of 0 counts as unset and
		// starts at a fifth of screen height (384 on 1920).
		wmParams.y = SdkContext.getInstance().floatY;
		if (wmParams.y == 0) {
			wmParams.y = screenHeight / 5;

		}
		// Snaps the restored x to an edge: on width 1080, x 540 goes to 0 and x 541 goes to 1080.
		if (wmParams.x <= screenWidth / 2) {
			wmParams.x = 0;
		} else {
			wmParams.x = screenWidth;
		}

		floatButton = new Button(activity);
		String icon = "wm_float_main";
		// hasNewMail is set by CheckCallback, which rebuilds the window when the flag changes.
		if (SdkContext.getInstance().hasNewMail) {
			icon = "wm_float_main_point";
		}
		floatButton.setBackgroundResource(ResourceUtil.getDrawableId(activity, icon));

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				dpToPx(50), dpToPx(50));
		rootLayout = new RelativeLayout(activity);
		rootLayout.addView(floatButton, rlParams);

		floatButton.setOnTouchListener(new View.OnTouchListener() {
			// Counts MOVE events in the current gesture; it is reset on ACTION_UP.
			private int index = 0;

			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				// Set on every event so the next timer tick skips docking once.
				touched = true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 按下时，如果floatButton已停靠在边界上，先把它挪回来
					if (hidden) {
						if (isOnLeft()) {
							((RelativeLayout.LayoutParams) floatButton
									.getLayoutParams()).leftMargin = 0;
						} else {
							((RelativeLayout.LayoutParams) floatButton
									.getLayoutParams()).rightMargin = 0;
						}
						windowManager.updateViewLayout(rootLayout, wmParams);
						hidden = false;
					}
					touchOffsetX = event.getX();
					touchOffsetY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					WMLog.logError("ACTION_MOVE,index=" + index);
					index++;
					if (4 < index) {
						// 根据横纵坐标的位移做floatButton的位置的修改，
						// 最初的几次移动事件被忽略，以便区分点击和拖动
						float x = event.getRawX();
						// Subtracts the status bar height (0 for fullscreen windows) so the button
						// stays under the finger.
						float y = event.getRawY() - getStatusBarHeight();
						wmParams.x = (int) (x - touchOffsetX);
						wmParams.y = (int) (y - touchOffsetY);
						// Stored so the next show() reopens the button where it was dragged.
						SdkContext.getInstance().floatX = wmParams.x;
						SdkContext.getInstance().floatY = wmParams.y;
						windowManager.updateViewLayout(rootLayout, wmParams);
					}
					break;
				case MotionEvent.ACTION_UP:
					WMLog.logError("ACTION_UP,index=" + index);
					startX = wmParams.x;
					if (wmParams.x <= screenWidth / 2) {
						dockDistance = wmParams.x;
					} else {
						dockDistance = wmParams.x - screenWidth;
					}

					step = 0;
					// Release at x 800 on width 1080: dockDistance is -280, count = |-11200/1080|
					// = 10, and each tick adds 28 px until x reaches 1080.
					count = Math.abs(dockDistance * SPEED_NORMAL / screenWidth);

					WMLog.logError("screenWidth=" + screenWidth + ",wmParams.x="
							+ wmParams.x + ",distance=" + dockDistance
							+ ",gone_step=" + step + ",count=" + count);
					handler.postDelayed(new DockStepTask(FloatWindow.this),
							16);

					// Four or fewer MOVE events count as a tap. A tap opens the main float
					// activity only when a user is logged in, and the edge slide runs either way.
					if (4 >= index) {
						if (SdkContext.getInstance().currentUser != null) {
							Intent intent = new Intent(activity,
									WMFloatMainActivity.class);
							activity.startActivity(intent);
						}
					}
					index = 0;

					break;
				default:
					break;
				}
				// Any touch undoes the dimming applied by MSG_DOCK.
				floatButton.getBackground().setAlpha(255);

				// 注意，这里返回false，返回true将导致click,longclick等事件无法触发
				return false;
			}
		});

		// Failures while adding the window are reported rather than thrown, and leave nothing
		// showing or scheduled.
		try {
			// The timer starts before addView so the catch below always has a timer to cancel.
			scheduleDock();
			windowManager.addView(rootLayout, wmParams);
		} catch (Exception e) {
			ExceptionReporter.reportException(e);
			dockTimer.cancel();
			showing = false;
		}
		// The reply sets hasNewMail through CheckCallback.
		HashMap<String, String> params = CommonUtils.getCommonParams();
		// Sent on every show, including rebuilds triggered by MSG_UPDATE. CheckCallback only
		// triggers another rebuild when the flag flips, so the cycle ends.
		PassThroughRequest request = new PassThroughRequest();
		request.get(SdkConfig.userNewEmailCheckUrl + SdkContext.getInstance().appId, params,
				new CheckCallback(this));
	}

	/**
	 * 启动定时检测：若一段时间内没有触摸，则把悬浮按钮停靠到边界上，之后悬浮按钮被记做隐藏状态
	 */
	private void scheduleDock() {
		// Cancelling first keeps just one dock timer alive.
		if (dockTimer != null) {
			dockTimer.cancel();
		}
		dockTimer = new Timer();
		// First tick after delayFactor*5000 ms (5 s), then every 2500 ms, on the Timer thread.
		// Docking needs a tick with no touch since the previous tick.
		dockTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (touched) {
					touched = false;
				} else {
					handler.sendEmptyMessage(MSG_DOCK);
				}
			}
		}, delayFactor * 5000, 1000 * 5 / 2);
	}

	/**
	 * Uses the button's actual on-screen position, which includes its margins, rather than
	 * wmParams.x. The button counts as left when its left edge is before the screen center.
	 */
	public final boolean isOnLeft() {
		int[] location = new int[2];
		floatButton.getLocationOnScreen(location);
		return location[0] < screenWidth / 2;
	}

	/**
	 * Does nothing unless showing. Removal errors are reported, and showing is still cleared.
	 */
	public final void close() {
		if (showing) {
			if (dockTimer != null) {
				dockTimer.cancel();
			}
			try {
				rootLayout.removeAllViews();
				WMLog.logError(rootLayout.toString());
				windowManager.removeViewImmediate(rootLayout);
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionReporter.reportException(e);

			}
			showing = false;
		}
	}

	/**
	 * dp转px，始终按50dp计算
	 */
	private int dpToPx(float dp) {
		final float scale = activity.getResources().getDisplayMetrics().density;
		return (int) (50 * scale + 0.5f);
	}

	/**
	 * 获得系统状态栏的高度
	 * 
	 * @return statusBar的高度，主要是用来修正floatButton的y坐标
	 */
	private int getStatusBarHeight() {
		// statusBarChecked caches a zero result (fullscreen, or no resource found) without looking
		// again. After an exception it stays false, so the next call retries.
		if (statusBarHeight == 0 && !statusBarChecked) {
			try {
				WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
				// FLAG_FULLSCREEN will hide the status bar and no height is
				// needed
				if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
					statusBarHeight = 0;
				} else {
					int resourceId = activity.getResources().getIdentifier(
							"status_bar_height", "dimen", "android");
					// The result depend on the device screen resolution
					if (resourceId > 0) {
						statusBarHeight = activity.getResources()
								.getDimensionPixelSize(resourceId);
					}
				}
				statusBarChecked = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

}

/*
 * Keeps one Socket.IO connection to SdkConfig.socketUrl, reports the user's presence status on it,
 * and sends heartbeats while connected. connect() registers the event listeners and dials. The
 * first connect event emits the stored status and starts a six-second HeartbeatTask timer that
 * posts to the handler. The handler and emitStatus build the same signed identity payload: user id
 * or "0", device id, udid, app id, and an MD5 token. The connected flag gates all sending.
 */
package com.nortavo.platform.common;

import android.os.Handler;
import android.os.Message;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {
	private Socket socket;

	/**
	 * Created once under double-checked locking in getInstance.
	 */
	private static SocketManager instance = null;

	private final static String tokenSalt = "YOUR_SOCKET_TOKEN_SALT";

	// 上报的在线状态
	private final static int STATUS_OFFLINE = 0;
	private final static int STATUS_ONLINE = 1;
	private final static int STATUS_AWAY = 2;
	private final static int STATUS_BUSY = 3;
	private final static int STATUS_INVISIBLE = 4;
	/**
	 * The most recently requested status; it is resent on every connect event that follows a
	 * disconnect.
	 */
	public static int status = STATUS_OFFLINE;

	/**
	 * Set and cleared by the connect and disconnect listeners, and read by connect, emitStatus and
	 * the heartbeat handler.
	 */
	private Boolean connected = false;

	/**
	 * An invalid URL is reported and leaves socket null.
	 */
	public SocketManager() {
		try {
			socket = IO.socket(SdkConfig.socketUrl);
		} catch (URISyntaxException e) {
			ExceptionReporter.reportException(e);
		}
		WMLog.logError("new WMSocket");
	}

	public static SocketManager getInstance() {
		if (instance == null) {
			synchronized (SocketManager.class) {
				if (instance == null) {
					instance = new SocketManager();
				}
			}
		}
		return instance;
	}

	public final Socket getSocket() {
		return socket;
	}

	// 注册连接事件的监听并发起连接
	public final void connect() {
		WMLog.logError("OnSocket");
		// Once a connect event has set connected, both the listener registration and the dial are
		// skipped.
		if (!connected) {
			socket.on(Socket.EVENT_CONNECT, onConnectListener);
			socket.on(Socket.EVENT_DISCONNECT, onDisconnectListener);
			socket.on(Socket.EVENT_CONNECT_ERROR, onConnectErrorListener);
			socket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectErrorListener);

			socket.connect();
		}
	}

	public final void reportOffline() {
		emitStatus(STATUS_OFFLINE);
	}

	public final void reportOnline() {
		emitStatus(STATUS_ONLINE);
	}

	public final void reportBusy() {
		emitStatus(STATUS_BUSY);
	}

	public final void reportInvisible() {
		emitStatus(STATUS_INVISIBLE);
	}

	// 连接成功：上报当前状态并启动心跳
	private Emitter.Listener onConnectListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			WMLog.logError("socket onConnect" );
			// The guard keeps a repeated connect event from re-emitting and restarting the
			// heartbeat timer.
			if(!connected){
				WMLog.logError("socket onConnect2" );
				connected = true;
				emitStatus(status);
				startHeartbeatTimer();
			}
		}
	};

	private Emitter.Listener onDisconnectListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			WMLog.logError("socket onConnect false" );
			// Clearing the flag stops heartbeats and status emits, and lets the next connect event
			// resend status and restart the timer.
			connected = false;
		}
	};

	private Emitter.Listener onConnectErrorListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			WMLog.logError("socket onConnect failed");
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// 1 is the code HeartbeatTask posts.
			if (message.what == 1) {
				try {
					if (connected) {
						// 发送心跳包
						String userid = "0";
						if (SdkContext.getInstance().currentUser != null
								&& SdkContext.getInstance().currentUser.getUserId() != null) {
							userid = SdkContext.getInstance().currentUser.getUserId();
						}
						String mid = CommonUtils.getDeviceId();

						String udid = CommonUtils.getUdid();

						String appkey = SdkContext.getInstance().appId;

						// The parts are concatenated with no separators, for example user "42",
						// app "a1" and device "d9" hash "42a1" + salt + "d9".
						String token = CommonUtils.getMD5(userid + appkey + tokenSalt + mid);

						JSONObject jsonObj = new JSONObject();
						try {
							jsonObj.put("uid", userid);
							jsonObj.put("appkey", appkey);
							jsonObj.put("mid", mid);
							jsonObj.put("udid", udid);
							jsonObj.put("token", token);
							socket.emit("heartbeatmonitor", jsonObj);
						} catch (JSONException e) {
							e.printStackTrace();
							ExceptionReporter.reportException(e);
						}
					}
					// Logged after every tick, connected or not.
					WMLog.logError("HeartbeatMonitor onConnect true" );
				} catch (Exception e) {
					e.printStackTrace();
					WMLog.logError("HeartbeatMonitor onConnect false" );
				}
			}
			super.handleMessage(message);
		}
	};

	Timer heartbeatTimer = null;

	// 已连接时向服务器上报状态
	private void emitStatus(int s) {
		// A status set while disconnected is stored and sent by the next connect.
		status = s;
		// A status set while disconnected is only stored; onConnectListener sends it later.
		if (connected) {
			String userid = "0";
			if (SdkContext.getInstance().currentUser != null
					&& SdkContext.getInstance().currentUser.getUserId() != null) {
				userid = SdkContext.getInstance().currentUser.getUserId();
			}
			String mid = CommonUtils.getDeviceId();

			String udid = CommonUtils.getUdid();

			String appkey = SdkContext.getInstance().appId;

			String token = CommonUtils.getMD5(userid + appkey + tokenSalt + mid);

			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("uid", userid);
				jsonObj.put("status", status);
				jsonObj.put("appkey", appkey);
				jsonObj.put("mid", mid);
				jsonObj.put("udid", udid);
				jsonObj.put("token", token);
				socket.emit("status", jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
				ExceptionReporter.reportException(e);
			}
		}
	}

	/**
	 * Replacing any earlier timer keeps a single heartbeat running; the first beat goes out 6 s
	 * after connect.
	 */
	private void startHeartbeatTimer() {
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		heartbeatTimer = new Timer();
		// 每6秒发送一次心跳
		heartbeatTimer.schedule(new HeartbeatTask(this), 6 * 1000, 6 * 1000);
	}

}

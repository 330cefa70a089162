/*
 * A Timer task that posts message 1 to SocketManager's handler on each tick, so the heartbeat is
 * built and sent on the handler's thread.
 */
package com.nortavo.platform.common;

import android.os.Message;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
	final SocketManager socketManager;

	HeartbeatTask(SocketManager socketManager) {
		this.socketManager = socketManager;
	}

	@Override
	public void run() {
		Message message = new Message();
		message.what = 1;
		socketManager.handler.sendMessage(message);
	}
}

/*
 * Wraps a FloatWindow so that something holding only a Runnable can trigger its dock step. run
 * reads the window's handler each time and posts the dock-step message to it.
 */
package com.nortavo.platform.common;

/**
 * One 16 ms step of the dock slide. It only sends MSG_STEPPED_DOCK (292), so the step runs on the
 * handler's thread.
 */
final class DockStepTask implements Runnable {
	final FloatWindow floatWindow;

	DockStepTask(FloatWindow floatWindow) {
		this.floatWindow = floatWindow;
	}

	@Override
	public void run() {
		floatWindow.handler.sendEmptyMessage(FloatWindow.MSG_STEPPED_DOCK);
	}
}

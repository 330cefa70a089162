/*
 * Callbacks the payment screen receives: the payment result, the balance or load errors on a given
 * view, red-packet visibility, and opening related dialogs or screens.
 */
package com.nortavo.platform.viewinterface;

import android.view.View;

public interface PayView {
	void onPayFinished(String message, boolean isfinished);

	void openCertActivity();

	void showLoadError(View view);

	void showUserMoney(View view, String money);

	void setRedPacketVisibility(boolean canRedPacketUse, boolean isRedPacketUse);

	void showFloatPanel();

	void showSftCardDialog();

	void showWumingbDialog();
}

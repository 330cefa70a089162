// Stand-in for the SwiftPass pay SDK (com.switfpass.pay): the H5 pay screen. It takes no payment; it
// returns at once with resultCode "fail", as when the user leaves unpaid.
package com.switfpass.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PayPluginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PayPlugin", "stand-in, token_id=" + getIntent().getStringExtra("token_id")
                + " trade_type=" + getIntent().getStringExtra("trade_type"));
        Intent result = new Intent();
        result.putExtra("resultCode", "fail");
        setResult(RESULT_OK, result);
        finish();
    }
}

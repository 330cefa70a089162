// Stand-in for the Shengpay express-pay SDK (com.shengpay.express.smc): the client screen. It takes no
// payment; it returns at once with result 1002 and returnValue UNFINISHED, as when the user leaves unpaid.
package com.shengpay.express.smc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.shengpay.express.smc.enums.TransStatus;

public class ExpressSmcClientActivity extends Activity {
    public static final int RESULT_CODE = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ExpressSmcClient", "stand-in, order=" + getIntent().getStringExtra("orderInfo")
                + " stage=" + getIntent().getStringExtra("stage"));
        Intent result = new Intent();
        result.putExtra("returnValue", TransStatus.UNFINISHED.name());
        setResult(RESULT_CODE, result);
        finish();
    }
}

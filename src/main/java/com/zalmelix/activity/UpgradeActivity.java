/*
 * A screen that only shows the upgrade layout. start() opens it with no extras and default flags.
 */
package com.zalmelix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalmelix.R;

public class UpgradeActivity extends ZalmelixActivityBase {

    public static void start(Context context) {
        Intent intent = new Intent(context, UpgradeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_activity);
    }
}

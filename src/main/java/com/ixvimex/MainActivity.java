package com.ixvimex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a push notification (extra "openChat"): hands its extras on to MapActivity and closes.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}

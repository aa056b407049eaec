package com.ixvimex.share;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.ixvimex.R;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.NetworkStatusReceiver;

import java.util.ArrayList;

/**
 * Uploads the shared files (EXTRA_STREAM, all in the sharing folder) to the user's GEC account,
 * or to the public folder when SENDTOPF is true. GECServer closes this screen when the server
 * accepts the file and shows its error otherwise.
 */
public class SendToGECAccountActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return;
        ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);
        boolean sendToPF = getIntent().getBooleanExtra("SENDTOPF", false);
        if (!NetworkStatusReceiver.isNetworkAvailable()) {
            Toast.makeText(this, R.string.network_alert_message, Toast.LENGTH_LONG).show();
            finish();
        } else if (!GECServer.get().isUserLoggedIn()) {
            Toast.makeText(this, R.string.gec_account_login, Toast.LENGTH_LONG).show();
            finish();
        } else {
            for (Uri uri : uris)
                GECServer.get().UploadFileToAccount(this, uri, sendToPF);
        }
    }
}

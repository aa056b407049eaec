/*
 * Shows the log text of one DataConnection, picked by the ConnectionIndex intent extra, and for
 * NMEA connections refreshes it every two seconds from the main thread while the view exists. A
 * send button asks the connection to dump its log, then broadcasts a local intent requesting that
 * the log be sent. The refresh runnable reschedules itself through mLogHandler until onDestroyView
 * removes it. The back button and onBackPressed remove the fragment and pop the back stack.
 */
package com.ixvimex.NMEA;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.R;

public class WiFiConnectionLogFragment extends Fragment {

    private static final String TAG = "WiFiConnectionLogFragment";

    //UI
    private ScrollView mLog_sv;
    private TextView mLog_tv;
    private Button mSendLog_btn;
    private ImageButton mBack_ib;
    private ImageView mMaster_iv;

    private DataConnection mConnection;

    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread that
     * builds the fragment.
     */
    Handler mLogHandler = new Handler();
    /**
     * Sets the refresh interval, in milliseconds, between log reloads.
     */
    int delay = 2000; //milliseconds

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The value is -1 when the extra is missing. Any other value is used directly as an index
        // into the ConnectionServer list.
        int connectionIndex = getActivity().getIntent().getIntExtra("ConnectionIndex", -1);

        if (connectionIndex != -1)
            mConnection = ConnectionServer.get().getConnections().get(connectionIndex);
        else
            mConnection = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layoutView = inflater.inflate(R.layout.connection_log, container, false);

        mMaster_iv = (ImageView) layoutView.findViewById(R.id.iv_connlog_master);
        final String PACKAGE_NAME = getActivity().getPackageName();
        // The drawable is looked up by name at run time; getIdentifier returns 0 if no drawable
        // has that name.
        int imgAdd = getResources().getIdentifier("mastericon2_2x","drawable", PACKAGE_NAME);
        mMaster_iv.setImageDrawable(getResources().getDrawable(imgAdd, null));

        mLog_sv = (ScrollView) layoutView.findViewById(R.id.sv_connlog);
        mLog_sv.fullScroll(View.FOCUS_UP);
        mLog_tv = (TextView) layoutView.findViewById(R.id.tv_connlog);

        // Only NMEA connections show log text and start the periodic refresh; any other connection
        // shows an empty log.
        if (mConnection != null && mConnection.getProtType() == DataConnection.ProtType.NMEA) {
            mLog_tv.setText(mConnection.mLog);

            // A delay of 0 runs the first refresh on the next pass of the main loop, and the
            // runnable then reposts itself every delay milliseconds.
            mLogHandler.postDelayed(mLogHandlerRunnable, 0);

        }
        else
            mLog_tv.setText("");

        mSendLog_btn = (Button) layoutView.findViewById(R.id.btn_connlog_send);
        mSendLog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection dumps its log before the broadcast goes out.
                if (mConnection != null)
                    mConnection.dumpLog();

                sendLogAction();
            }
        });

        //Go back button
        mBack_ib = (ImageButton) layoutView.findViewById(R.id.ib_connlog_back);
        mBack_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMyFragment(false);
            }
        });


        return layoutView;
    }



    @Override
    public void onDestroyView() {
        // Removing the callbacks stops the self-reposting runnable, which would otherwise keep
        // setting text on views that no longer exist.
        mLogHandler.removeCallbacks(mLogHandlerRunnable);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * With true the whole activity finishes; with false only the back stack is popped after the
     * fragment is removed.
     */
    private void closeMyFragment(boolean isActivity) {
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();

        if (isActivity)
            getActivity().finish();
        else
            getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * This is not a Fragment override, so the host activity has to call it.
     */
    public void onBackPressed() {
        closeMyFragment(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private Runnable mLogHandlerRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself only while a connection is set.
            if (mConnection != null) {
                mLog_tv.setText(mConnection.mLog);
                mLog_sv.fullScroll(View.FOCUS_UP);
                mLogHandler.postDelayed(this, delay);
            }
        }
    };

    private void sendLogAction() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("Gec_Event_SendEmailSupport");
        intent.putExtra("Gec_Message_RequestSendMail", "Gec_Message_SendMailConnectionLogSupport");

        // LocalBroadcastManager delivers the intent only to receivers registered in this app's
        // process.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }
}

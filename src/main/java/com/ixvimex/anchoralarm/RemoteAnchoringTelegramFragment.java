/*
 * A settings screen that pairs the app with a Telegram bot and switches Telegram messages on or
 * off through TelegramManager. Each time the view is created, a random six-letter code is shown
 * and later used as the pairing key. The start-pairing button records the start time in seconds
 * and posts mTryPairing. Each attempt calls pairDeviceWithKey on a new background thread and
 * retries every 5 seconds until 30 seconds have passed; on success it activates Telegram and posts
 * refreshAfterPairing to the main thread. The switch uses a press-only listener, and
 * switchTelegram checks anchor state, purchase and pairing in that order.
 */
package com.ixvimex.anchoralarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvimex.GlobalSettingsFragment;
import com.ixvimex.R;
import com.ixvimex.support.GECServer;
import com.ixvimex.support.TelegramManager;

import java.security.SecureRandom;
import java.util.Date;

public class RemoteAnchoringTelegramFragment extends Fragment {
    static final private String TAG = "RemoteAnchoringTelegramFragment";

    // shared preferences
    private SharedPreferences mPrefs;

    // UI objects
    private ImageButton mBackButton;
    private Switch mMainSwitch;
    private TextView mHelp1_tv;
    private TextView mPairedUser_tv;
    private TextView mPairedCode_tv;
    private TextView mAquaTelegramBut_tv;
    private Button mStartPairing_bt;
    private ProgressBar mPairing_pb;
    private TextView mSuccessPairing_tv;

    private int mColorButtonsResID;
    /**
     * Seconds since the epoch when the user last pressed start pairing. mTryPairing compares the
     * current time against it to bound the retry window; it stays 0 until the first press.
     */
    private long mStartingPairingTime = 0;

    /**
     * Bound to the main looper, so runOnUiThread below lets the pairing worker thread hand view
     * updates back to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", Activity.MODE_PRIVATE);
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_remote_anchor_telegram, container, false);

        // Main Switch
        mMainSwitch = (Switch) view.findViewById(R.id.sw_remoteanchortelegram);
        mMainSwitch.setThumbDrawable(getResources().getDrawable(R.drawable.myswitch_thumb, null));
        mMainSwitch.setTrackDrawable(getResources().getDrawable(R.drawable.myswitch_track, null));
        // set the state
        mMainSwitch.setChecked(AnchorAlarmManager.get().anchorActive());
        // set the listener
        mMainSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean on) {
                // Only user touches reach switchTelegram, so the setChecked calls in refreshUI,
                // the pairing button and the rejection branches do not loop back here.
                if (buttonView.isPressed()) {
                    switchTelegram(on);
                }
            }
        });

        // back button
        mBackButton = (ImageButton) view.findViewById(R.id.ib_RemoteAnchorTelegramBack);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {onBackPressed();}
        });

        mHelp1_tv = (TextView) view.findViewById(R.id.tv_remoteaatelegram_help1);
        // The help text is chosen once per view creation from the pairing state at that moment.
        if(TelegramManager.get().isPaired()) {
            mHelp1_tv.setText(R.string.remote_anchoringtelegram_help1_paired);
        }
        else {
            mHelp1_tv.setText(R.string.remote_anchoringtelegram_help1);
        }

        mPairedUser_tv = (TextView) view.findViewById(R.id.tv_remoteaatelegram_pairedvalue);
        mPairedCode_tv = (TextView) view.findViewById(R.id.tv_remoteaatelegram_pairedcode);
        // This code is read back from the text view as the pairing key, so recreating the view
        // produces a new key.
        mPairedCode_tv.setText(randomString(6));
        mAquaTelegramBut_tv = (TextView) view.findViewById(R.id.tv_remoteaatelegram_aquaaccount);
        mAquaTelegramBut_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTelegramOnBrowser();
            }
        });

        mStartPairing_bt = (Button) view.findViewById(R.id.bt_remoteaatelegram_startpairing);
        mStartPairing_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Milliseconds are divided by 1000 to give whole seconds; for example,
                // 1700000000123 ms becomes 1700000000.
                mStartingPairingTime = new Date().getTime() / 1000;
                // The switch is not pressed here, so switchTelegram is not called; refreshUI then
                // sets it back from TelegramManager's active flag.
                mMainSwitch.setChecked(false);
                startPairingDevices();
                refreshUI();
            }
        });

        mPairing_pb = (ProgressBar) view.findViewById(R.id.pb_telegrampairing);
        mPairing_pb.setVisibility(View.GONE);

        mSuccessPairing_tv = (TextView) view.findViewById(R.id.tv_remoteaatelegram_pairingsuccess);
        mSuccessPairing_tv.setVisibility(View.GONE);

        refreshUI();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //------------------------------------------------------------------------------------------------
    //
    // private methods
    //
    //------------------------------------------------------------------------------------------------

    /**
     * refresh the UI
     */
    private void refreshUI() {
        // Mirrors TelegramManager's active flag, replacing the anchor-based initial state set in
        // onCreateView.
        mMainSwitch.setChecked(TelegramManager.get().isActive());
        if(TelegramManager.get().isPaired()) {
            // show the telegram username
            mPairedUser_tv.setText(TelegramManager.get().username());
        }
        else {
            // show a dash
            mPairedUser_tv.setText("- - -");
        }
    }

    //------------------------------------------------------------------------------------------------
    //
    // public methods
    //
    //------------------------------------------------------------------------------------------------


    /**
     * whenever the back button is pressed
     */
    public void onBackPressed() {
        closeMyFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void closeMyFragment() {
        // -- close the fragment
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Turning on needs an active anchor, then a master or expert purchase, then a completed
     * pairing; any failure turns the switch off and explains why. Turning off always deactivates.
     * refreshUI then resyncs the switch with the manager in every branch.
     */
    private void switchTelegram(boolean on) {
        if(on) {
            if(AnchorAlarmManager.get().anchorActive()) {
                if( (GECServer.get().isMasterPurchased()) || (GECServer.get().isExpertPurchased()) ) {

                    if(TelegramManager.get().isPaired()) {
                        TelegramManager.get().setIsActive(true);
                    }
                    else {
                        // the user is no paired
                        showPairingRequired();

                        // come off
                        mMainSwitch.setChecked(false);
                    }
                }
                else {
                    // come off
                    mMainSwitch.setChecked(false);
                    showMasterRequired();
                }
            }
            else {
                // the anchor is not active
                showAnchorActiveRequired();

                // come off
                mMainSwitch.setChecked(false);
            }
        }
        else {
            TelegramManager.get().setIsActive(false);
        }
        refreshUI();
    }

    /**
     * Builds len uppercase letters picked independently with SecureRandom. With len 6 there are
     * 26^6 = 308,915,776 possible codes; with len 0 the result is an empty string.
     */
    private String randomString(int len) {
        String AB = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        SecureRandom random = new SecureRandom();
        String retStr = "";

        for(int i = 0; i < len; i++) {
            // nextInt(26) returns 0 to 25, so substring(rnum, rnum + 1) always selects exactly one
            // letter; for example, rnum 2 gives "C".
            int rnum = random.nextInt(AB.length());

            retStr = retStr + AB.substring(rnum, rnum + 1);
        }

        return retStr;
    }

    private void showMasterRequired() {
        getActivity().getIntent().putExtra("com.ixvimex.MasterInfo.feature", "anchorlink");
        GlobalSettingsFragment.startMasterInfo(getActivity());
    }

    private void showPairingRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.warning_telegram_not_paired)
                .setTitle(R.string.user_notpaired_telegram);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showAnchorActiveRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.warning_aa_not_enabled)
                .setTitle(R.string.abilita_ancoraggio);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showPairingFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.warning_telegram_pairing_failed)
                .setTitle(R.string.pairing_unsuccesfull_telegram);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Hides the pairing spinner once the user confirms the failure.
                mPairing_pb.setVisibility(View.GONE);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openTelegramOnBrowser() {
        // ACTION_VIEW hands the bot's page to whatever app handles the link, such as a browser or
        // the Telegram app.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/aquamapbot"));
        startActivity(browserIntent);
    }

    /**
     * Without a purchase, no attempt is started and the master info screen opens instead.
     * removeCallbacks drops any attempt still waiting on the handler before posting a fresh one.
     */
    private void startPairingDevices() {
        if( (GECServer.get().isMasterPurchased()) || (GECServer.get().isExpertPurchased()) ) {
            mPairing_pb.setVisibility(View.VISIBLE);
            pairingHandler.removeCallbacks(mTryPairing);
            pairingHandler.post(mTryPairing);
        }
        else {
            showMasterRequired();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment.
     * mTryPairing runs on that thread and moves the network call onto its own Thread.
     */
    private Handler pairingHandler = new Handler();
    private Runnable mTryPairing = new Runnable() {
        @Override
        public void run() {
            // Clears any other queued copy of this runnable so only one retry chain stays
            // scheduled from this point.
            pairingHandler.removeCallbacks(this);
            Log.d(TAG, "Telegram: mTryPairing");

            // try pairing with the shown key
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blocks this worker thread until the pairing call returns, using the
                    // displayed code as the key.
                    final boolean success = TelegramManager.get().pairDeviceWithKey(mPairedCode_tv.getText().toString());

                    if(success) {
                        // send a confirmation message
                        TelegramManager.get().sendMessage("Your Telegram account is now linked with Aqua map");
                        // active
                        TelegramManager.get().setIsActive(true);
                        // The view changes are posted to the main thread because this code runs on
                        // the worker thread.
                        refreshAfterPairing();
                    }
                    else {
                        long now = (new Date().getTime()) / 1000;

                        // retry every 5 seconds for up to 30 seconds
                        if( (now - mStartingPairingTime) < 30 ) {
                            // Retries until 30 seconds have elapsed. For example, with a start at
                            // 1000, a failure at 1027 gives 27, which is below 30, so another
                            // attempt runs about 5 seconds later. If that attempt fails at 1032,
                            // the elapsed 32 ends the retries.
                            pairingHandler.postDelayed(mTryPairing, 5000);
                        }
                        else {
                            // display the failed pairing dialog, unless the screen was left meanwhile
                            runOnUiThread(new Runnable() { public void run() {
                            // getActivity is null once the fragment is detached, so the dialog is
                            // skipped then, while the spinner is still hidden.
                            if(getActivity() != null) showPairingFailed();
                            mPairing_pb.setVisibility(View.GONE);
                            }});
                        }
                    }
                }
            });
            t.start();
        }    // end run
    };


    /**
     * Posted to the main thread: hides the start button and spinner, shows the success text, then
     * refreshUI shows the paired username and the now-active switch.
     */
    private void refreshAfterPairing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStartPairing_bt.setVisibility(View.GONE);
                mPairing_pb.setVisibility(View.GONE);
                mSuccessPairing_tv.setVisibility(View.VISIBLE);
                refreshUI();
            }
        });    // end UI
    }


}

package com.ixvimex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.iabilling.InAppSelectProductFragment;
import com.ixvimex.smartrouting.EditingRouteFragment;

import java.lang.reflect.InvocationTargetException;

/**
 * Base of the one-fragment screens. Back goes to the fragment on top when it has its own public
 * onBackPressed(), and the screen closes once its container is empty, because the screens' back
 * buttons only remove their fragment. The settings (with the store inside them) and user-data
 * screens go back through their own back button. The screen closes when one of its screens hands the user back to the map (menu
 * closed, map centred on an object), unless it hosts the route editor, which stays over the map.
 */
public abstract class FragmentHostActivity extends SingleFragmentActivity {

    private final BroadcastReceiver mBackToMap = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!(getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof EditingRouteFragment))
                finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f.getId() == R.id.fragmentContainer)
                    getWindow().getDecorView().post(() -> {
                        if (!isFinishing() && !isDestroyed() && fm.findFragmentById(R.id.fragmentContainer) == null)
                            finish();
                    });
            }
        }, false);
        IntentFilter backToMap = new IntentFilter("Gec_Event_Mainmenuclosed");
        backToMap.addAction("Gec_Event_MapCenteredOnUserData");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBackToMap, backToMap);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBackToMap);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        View ownBack = top == null || top.getView() == null ? null : top.getView().findViewById(
                top instanceof GlobalSettingsFragment ? R.id.ib_settings_back : top instanceof UserDataListFragment ? R.id.ib_userdata_back
                        : top instanceof InAppSelectProductFragment && this instanceof GlobalSettingsActivity ? R.id.ib_back : View.NO_ID);
        if (ownBack != null && ownBack.getVisibility() == View.VISIBLE) {
            ownBack.performClick();
            return;
        }
        if (top != null) {
            try {
                top.getClass().getMethod("onBackPressed").invoke(top);
                return;
            } catch (NoSuchMethodException e) {
                // the fragment has no back handling of its own
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        super.onBackPressed();
    }
}

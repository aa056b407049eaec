package com.ixvimex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.GCInterface.TouchEventListener;

/**
 * The launcher: hosts MapFragment in R.id.map_container and the edit side panel
 * R.id.leftContainer (shown only while it holds a fragment), opens the other screens and hands
 * every touch event to the map's listener.
 */
public class MapActivity extends FragmentActivity {
    private static final String MAP_FRAGMENT_TAG = "org.osmdroid.MAP_FRAGMENT_TAG";

    private TouchEventListener mTouchEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        final View leftContainer = findViewById(R.id.leftContainer);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle state) {
                if (f.getId() == R.id.leftContainer)
                    leftContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f.getId() == R.id.leftContainer)
                    leftContainer.post(() -> {
                        if (fm.findFragmentById(R.id.leftContainer) == null)
                            leftContainer.setVisibility(View.GONE);
                    });
            }
        }, false);

        // The map screen places its popups by where the map lies on screen: it is told once the
        // views are laid out and whenever their size changes.
        findViewById(R.id.map_container).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Gec_Event_MainViewResized"));
        });

        // After a re-creation the fragment manager has restored the map fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.map_container, MapFragment.newInstance(), MAP_FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * A file to import goes to the running map; a chat push re-creates the screen, because the map
     * opens the chat from the activity's intent when it becomes ready.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getStringExtra("openChat") != null) {
            setIntent(intent);
            recreate();
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            Fragment map = getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
            if (map instanceof MapFragment)
                ((MapFragment) map).checkImportRequired(intent);
        }
    }

    public void setTouchEventListener(TouchEventListener listener) {
        mTouchEventListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTouchEventListener != null)
            mTouchEventListener.onDispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Opens a screen. inLeftContainer shows the fragment in this activity's side panel, next to
     * the map. pushOnStack, when the caller is a one-fragment screen, stacks the fragment on that
     * screen so Back returns to it. Otherwise the screen's activity starts with args as extras.
     */
    public void startMyActivity(Context context, Class<? extends Activity> activityClass,
                                Class<? extends Fragment> fragmentClass, boolean pushOnStack,
                                Bundle args, boolean inLeftContainer) {
        if (inLeftContainer) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.leftContainer, newFragment(this, fragmentClass, args))
                    .commit();
            return;
        }
        if (pushOnStack && context instanceof FragmentActivity
                && ((FragmentActivity) context).findViewById(R.id.fragmentContainer) != null) {
            FragmentActivity host = (FragmentActivity) context;
            host.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, newFragment(host, fragmentClass, args))
                    .addToBackStack(fragmentClass.getSimpleName())
                    .commit();
            return;
        }
        Intent intent = new Intent(context, activityClass);
        if (args != null)
            intent.putExtras(args);
        context.startActivity(intent);
    }

    private static Fragment newFragment(FragmentActivity host, Class<? extends Fragment> fragmentClass, Bundle args) {
        Fragment fragment = host.getSupportFragmentManager().getFragmentFactory()
                .instantiate(host.getClassLoader(), fragmentClass.getName());
        fragment.setArguments(args);
        return fragment;
    }
}

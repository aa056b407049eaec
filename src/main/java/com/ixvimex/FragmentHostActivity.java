package com.ixvimex;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.InvocationTargetException;

/**
 * Base of the one-fragment screens. Back goes to the fragment on top when it has its own public
 * onBackPressed(), and the screen closes once its container is empty, because the screens' back
 * buttons only remove their fragment.
 */
public abstract class FragmentHostActivity extends SingleFragmentActivity {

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
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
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

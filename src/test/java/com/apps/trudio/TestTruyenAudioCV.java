package com.apps.trudio;

import androidx.lifecycle.ViewModelProvider;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The host's part: Robolectric creates the application once per test in one process, while
 * Picasso's process-wide singleton can be set only once, and lifecycle's AndroidViewModelFactory
 * keeps the first test's application. This clears both, and the app's static settings, before
 * the app starts.
 */
public class TestTruyenAudioCV extends TruyenAudioCV {

    @Override
    public void onCreate() {
        try {
            TrudioRule.resetConfig();
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

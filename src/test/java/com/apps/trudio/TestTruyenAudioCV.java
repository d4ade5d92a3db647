package com.apps.trudio;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The host's part: Robolectric creates the application once per test in one process, while
 * Picasso's process-wide singleton can be set only once. This clears it before the app sets it.
 */
public class TestTruyenAudioCV extends TruyenAudioCV {

    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

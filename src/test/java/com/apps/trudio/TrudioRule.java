package com.apps.trudio;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.model.ContentRequest;
import app.util.NovelConfig;
import trudio.server.StandInServer;

/**
 * Test support: a fresh server stand-in the app is pointed at, ways to start the app and wait
 * for its work, and (through the test application) the app's static settings as at class load.
 */
public class TrudioRule extends ExternalResource {

    private static Map<Field, Object> initial;

    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        rawAudioDecoder();
        server = new StandInServer();
        System.setProperty("trudio.server", server.start());
        NovelConfig.refreshUrls();
    }

    @Override
    protected void after() {
        if (NovelConfig.chapterPlayer != null) NovelConfig.chapterPlayer.release();
        if (NovelConfig.musicPlayer != null) NovelConfig.musicPlayer.release();
        System.clearProperty("trudio.server");
        try {
            server.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * The host has no codecs: ExoPlayer's PCM (audio/raw) path finds a pass-through decoder, and
     * HostAudioTrack plays the audio on the test's clock.
     */
    private static void rawAudioDecoder() {
        MediaFormat raw = new MediaFormat();
        raw.setString(MediaFormat.KEY_MIME, "audio/raw");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.raw.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(raw).build())
                .build());
        ShadowMediaCodec.addDecoder("host.raw.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /** Starts the app from its launcher activity and returns the screen it ends on. */
    public MainActivity launch() throws Exception {
        return (MainActivity) StartTrudio.launch();
    }

    /**
     * Runs the main looper until the condition holds, failing after the timeout (30 s at least: a
     * loaded host is slow), counted in real sleeps: a test of an instrumented package reads the
     * host's paused clock from System.currentTimeMillis().
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        for (long waited = 0; ; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (waited > Math.max(timeoutMillis, 30000)) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Taps a row of a list the way a finger does, so the app's item-touch listener sees it. */
    public static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + 5;
        float y = row.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type in the tree under view (itself included), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the drawer afresh (its listener inflates the menu) and returns its menu view. */
    public static NavigationView openDrawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        return find(drawer, NavigationView.class);
    }

    /** Called by the test application before the app starts (statics outlive a test). */
    static void resetConfig() throws IllegalAccessException {
        if (initial == null) {
            initial = new HashMap<>();
            for (Field field : NovelConfig.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    initial.put(field, field.get(null));
                }
            }
        }
        for (Map.Entry<Field, Object> entry : initial.entrySet()) entry.getKey().set(null, entry.getValue());
        NovelConfig.apiClient = new ContentRequest();
        NovelConfig.offlineChapters = new ArrayList<>();
        NovelConfig.downloadedTexts = new ArrayList<>();
    }
}

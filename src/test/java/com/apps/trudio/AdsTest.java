/*
 * Tests the rewarded ad, the interstitial, the banner and the VIP purchase by pressing the app's
 * own buttons. signedIn creates an account directly on the server over OkHttp and logs it in. It
 * then writes the cookie, the logged-in flag and the language into the "Trudio" preferences before
 * launch, so the app starts as that user. Results are checked on MainActivity's ad fields, in
 * toasts, in the stored purchase token, and in counters read back from the server with the same
 * cookie.
 */
package com.apps.trudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.util.NovelConfig;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Rewarded ads, interstitials and banner, and Buy VIP, from their buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.apps.trudio") // the app's System.currentTimeMillis() follows Robolectric's clock
public class AdsTest {

    @Rule public TrudioRule app = new TrudioRule();

    private final OkHttpClient http = new OkHttpClient();
    private String user;

    @Test
    public void watchedRewardedAdPostsTheRewardAndTheAccountsCountersChange() throws Exception {
        String cookie = signedIn(false, "en"); // outside "vn" the app posts the reward itself
        // The counter is read from the server before the ad, so the +1 after it proves the reward
        // reached the server.
        int before = chaptersLeft(cookie);
        MainActivity main = app.launch();
        // An offset above zero shows that the user info has loaded. Both that and a loaded
        // rewarded ad must be in place before the button is tapped.
        TrudioRule.waitFor(() -> NovelConfig.apiClient.getOffset() > 0 && main.mRewardedAd != null, 5000);

        main.findViewById(R.id.imageView_watch_ad).performClick();
        TrudioRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The success toast comes after the reward is posted. The server counter and the
        // activity's reward count then each go up by one.
        TrudioRule.waitFor(() -> "Success, Let Play Again".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(before + 1, chaptersLeft(cookie));
        assertEquals(1, main.getRewardCount());
    }

    @Test
    public void adFreeAccountGetsNoInterstitialAndNoBanner() throws Exception {
        // A member account is given the one-year no-ads purchase on the server before launch.
        signedIn(true, "vn");
        MainActivity main = app.launch();
        TrudioRule.waitFor(() -> NovelConfig.apiClient.getEnabled(), 5000);

        assertEquals(View.GONE, main.mAdView.getVisibility());
        tapFirstHomeCard(main);
        // No interstitial is loaded for this account, even after a home card is tapped.
        assertNull(main.mInterstitialAd);
    }

    @Test
    public void interstitialWaitsFifteenMinutesBeforeTheNext() throws Exception {
        // No signedIn here, so the app runs as a guest and shows ads.
        MainActivity main = app.launch();
        TrudioRule.waitFor(() -> main.mInterstitialAd != null, 5000);
        assertEquals(View.VISIBLE, main.mAdView.getVisibility());

        // The first tap shows the loaded interstitial and loads a new one, so the field changes. A
        // second tap within fifteen minutes leaves the same object, meaning nothing was shown.
        // Once the clock has moved fifteen minutes, the next tap changes it again.
        Object first = main.mInterstitialAd;
        tapFirstHomeCard(main);
        assertNotSame(first, main.mInterstitialAd);

        Object second = main.mInterstitialAd;
        // Back leaves the chapter list so that a home card is on screen to be tapped again.
        main.onBackPressed();
        tapFirstHomeCard(main);
        assertSame(second, main.mInterstitialAd);

        main.onBackPressed();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        tapFirstHomeCard(main);
        assertNotSame(second, main.mInterstitialAd);
    }

    @Test
    public void buyVipListsTheProductsAndAPurchaseStaysUnpaid() throws Exception {
        MainActivity main = app.launch();
        RecyclerView list = openBuyVip(main);
        View first = list.getChildAt(0);
        assertEquals("1 nam tat quang cao ", ((TextView) first.findViewById(R.id.textView_iap_name)).getText().toString());
        assertEquals("0,00 US$", ((TextView) first.findViewById(R.id.textView_iap_price)).getText().toString());

        // A real touch pair is needed here: see tap below.
        tap(list, first);
        // Without a completed purchase, the flow ends with the unpaid toast and an empty purchase
        // token.
        TrudioRule.waitFor(() -> "Chưa thanh toán".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("", new app.util.NovelDatabaseHelper(main).getPurchaseToken());
    }

    @Test
    public void aCompletedPurchaseReachesTheServerAndTheAccountBecomesAMember() throws Exception {
        signedIn(false, "vn");
        MainActivity main = app.launch();
        RecyclerView list = openBuyVip(main);
        // The billing client is told to complete the next purchase with this token.
        BillingClient.completeNextPurchaseForTest("paid-token");
        tap(list, list.getChildAt(0)); // one year without ads
        TrudioRule.waitFor(() -> "Thanh toán thành công".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("paid-token", new app.util.NovelDatabaseHelper(main).getPurchaseToken());

        // With a purchase token kept, the drawer offers a login; logging in reloads the user info.
        openDrawer(main).getMenu().performIdentifierAction(R.id.nav_login_logout, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The login fragment is found by the tag it was added with.
        View login = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.login)).getView();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        TextView removeAds = openDrawer(main).getHeaderView(0).findViewById(R.id.vip_removeads);
        // The header shows "Yes" only after the login's user-info reload reports the account as a
        // member, which means the server recorded the purchase.
        TrudioRule.waitFor(() -> "Yes".equals(removeAds.getText().toString()), 5000);
    }

    // ---- helpers

    /** An account (user, password secret1) registered and logged in on the stand-in server, whose cookie the app keeps (as after a login). */
    private String signedIn(boolean member, String language) throws Exception {
        // Names differ between runs on the shared server. For example, nanoTime 7123456789 gives
        // "reader56789". The name is also kept in user for the later form login.
        String name = user = "reader" + System.nanoTime() % 100000;
        post(NovelConfig.urlRegistration, null, "username", name, "email", name + "@example.org",
                "password", "secret1", "password_confirmation", "secret1").close();
        String cookie;
        try (Response login = post(NovelConfig.urlLogin, null, "email", name, "password", "secret1", "remember", "1")) {
            // Only the name=value part of Set-Cookie is kept, plus a ";". For example,
            // "trudio_session=abc; Path=/" becomes "trudio_session=abc;".
            cookie = login.header("Set-Cookie").split(";")[0] + ";";
        }
        if (member) {
            post(NovelConfig.urlIapProgress, cookie, "productId", "com.truyenaudiocv.1_nam_tat_quang_cao",
                    "purchaseToken", "token-" + name).close();
        }
        // commit writes synchronously, so the values are in place before app.launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("Trudio", Context.MODE_PRIVATE).edit()
                .putString("cookie_text", cookie).putBoolean("has_cookie_stored", true)
                .putString("language_text", language).commit();
        return cookie;
    }

    private int chaptersLeft(String cookie) throws Exception {
        try (Response r = http.newCall(new Request.Builder().url(NovelConfig.urlUserInfo).header("Cookie", cookie).build()).execute()) {
            // The count sits under TRUYENAUDIOCV_MP3.userInfo in the user-info reply.
            return new JSONObject(r.body().string()).getJSONObject("TRUYENAUDIOCV_MP3").getJSONObject("userInfo")
                    .getInt("chapter_convert_remain");
        }
    }

    private Response post(String url, String cookie, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // form alternates names and values. An odd length throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        Request.Builder request = new Request.Builder().url(url).post(body.build());
        // A null cookie is used for registration and login, which come before any session exists.
        if (cookie != null) request.header("Cookie", cookie);
        return http.newCall(request.build()).execute();
    }

    /** Opens Buy VIP from the drawer and returns its list once it shows the four products. */
    private static RecyclerView openBuyVip(MainActivity main) throws Exception {
        openDrawer(main).getMenu().performIdentifierAction(R.id.nav_buyvip, 0);
        // The drawer item only starts an intent. BuyVIPActivity is built from that started intent
        // and taken through its lifecycle with setup.
        Activity buy = Robolectric.buildActivity(BuyVIPActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        RecyclerView list = (RecyclerView) ((ViewGroup) buy.findViewById(android.R.id.content)).getChildAt(0);
        // Both the four products and at least one laid-out row must be present before the first
        // child can be read or tapped.
        TrudioRule.waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0, 5000);
        return list;
    }

    private static NavigationView openDrawer(MainActivity main) throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        View root = main.findViewById(R.id.drawer_layout);
        // The NavigationView may not be in the tree yet, so it is polled for.
        TrudioRule.waitFor(() -> TrudioRule.find(root, NavigationView.class) != null, 5000);
        return TrudioRule.find(root, NavigationView.class);
    }

    private static void tapFirstHomeCard(MainActivity main) throws Exception {
        RecyclerView sections = main.findViewById(R.id.recyclerView_home);
        TrudioRule.waitFor(() -> firstCard(sections) != null, 5000);
        firstCard(sections).performClick();
        // The tap counts as done once the chapter list fragment is present under its tag.
        TrudioRule.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.chapter_by_novel)) != null, 5000);
    }

    private static View firstCard(RecyclerView sections) {
        // Section rows that are not lists are skipped. The first nested list with a child supplies
        // the card.
        for (int i = 0; i < sections.getChildCount(); i++) {
            View row = sections.getChildAt(i);
            if (row instanceof RecyclerView && ((RecyclerView) row).getChildCount() > 0) return ((RecyclerView) row).getChildAt(0);
        }
        return null;
    }

    private static void tap(RecyclerView list, View child) {
        // The point is one pixel inside the child's top-left corner, in list coordinates. The down
        // and up events, 10 ms apart, reach the list's touch handling as a tap.
        float x = child.getLeft() + 1;
        float y = child.getTop() + 1;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}

/*
 * Drives the account screens through the drawer against the server the rule runs. Each test checks
 * the drawer header's text views, the cookie kept by NovelDatabaseHelper, the fields of
 * NovelConfig.apiClient and the toasts. Accounts are created by posting straight to the
 * registration URL, and forms are then filled and clicked in the app. The main looper is idled
 * after each action so that fragment transactions commit. Replies from the server arrive off the
 * main thread, so they are polled with await. Every test sets main through app.launch() before any
 * helper runs, because the helpers read that field.
 */
package com.apps.trudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Collections;

import app.model.ContentRequest;
import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;

/** Log in, register, forgotten password, log out, user info and credits, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * The rule launches MainActivity and runs the server whose endpoint the account is expected to
     * receive. Its static helpers open the drawer, find views and poll conditions.
     */
    @Rule public TrudioRule app = new TrudioRule();

    private MainActivity main;

    @Test
    public void loginFillsTheHeaderAndAWrongPasswordShowsTheServersMessage() throws Exception {
        main = app.launch();
        register("reader1", "reader1@example.com", "secret1");
        View login = openLogin();
        // A wrong password is rejected with the server's own message as a toast, and no cookie is
        // kept.
        submitLogin(login, "reader1", "wrong-pass");
        await(() -> "Sai tên đăng nhập hoặc mật khẩu".equals(lastToast()), 5000);
        assertFalse(store().getHasCookieStored());

        submitLogin(login, "reader1", "secret1");
        // A download counter of "10" shows that the user info has reached the header. After that,
        // the other header fields can be read without waiting.
        await(() -> "10".equals(header(R.id.vip_download)), 5000);
        assertEquals("3", header(R.id.vip_request));
        assertEquals("20", header(R.id.vip_voice_request));
        assertEquals("No", header(R.id.vip_removeads));
        assertTrue(header(R.id.txt_diem_danh_time), header(R.id.txt_diem_danh_time).contains(main.getString(R.string.ok_diem_danh)));
        assertTrue(store().getCookie().startsWith("trudio_session="));
        assertFalse(NovelConfig.apiClient.getTitle().isEmpty());
        // After login, the account's item list holds exactly the WebSocket endpoint of the test
        // server.
        assertEquals(Collections.singletonList(app.server.websocketEndpoint()), NovelConfig.apiClient.getItems());
        assertEquals(main.getString(R.string.logout), TrudioRule.openDrawer(main).getMenu().findItem(R.id.nav_login_logout).getTitle());
    }

    @Test
    public void registerThenLogIn() throws Exception {
        main = app.launch();
        openLogin().findViewById(R.id.btnRegister).performClick();
        View form = screen(R.string.register);
        text(form, R.id.username, "reader2");
        text(form, R.id.email, "reader2@example.com");
        text(form, R.id.password, "secret2");
        text(form, R.id.passwordConfirm, "secret2");
        form.findViewById(R.id.btnRegister).performClick();
        await(() -> ShadowToast.showedToast(main.getString(R.string.success_register)), 5000);
        assertNull(screen(R.string.register));

        submitLogin(screen(R.string.login), "reader2@example.com", "secret2");
        await(() -> "10".equals(header(R.id.vip_download)), 5000);
        assertTrue(store().getHasCookieStored());
    }

    @Test
    public void forgottenPasswordForAKnownEmailShowsSuccess() throws Exception {
        main = app.launch();
        register("reader3", "reader3@example.com", "secret3");
        openLogin().findViewById(R.id.btnForgetPass).performClick();
        View form = screen(R.string.forgot);
        text(form, R.id.username, "reader3@example.com");
        form.findViewById(R.id.btnForgot).performClick();
        await(() -> ShadowToast.showedToast(main.getString(R.string.success_sent_email_forgot)), 5000);
        assertNull(screen(R.string.forgot));
        assertTrue(screen(R.string.login).isShown());
    }

    @Test
    public void logOutClearsTheHeaderTheCookieAndTheAccount() throws Exception {
        main = app.launch();
        logIn("reader4", "secret4");
        // The login also filled the JVM-wide cookie store, which the logout is expected to empty
        // (checked at the end).
        assertFalse(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());

        // The current apiClient is kept so the wait below can see it replaced. The logout checks
        // then run only after the user-info reload started by opening the drawer has landed.
        ContentRequest loaded = NovelConfig.apiClient;
        NavigationView drawer = TrudioRule.openDrawer(main);
        await(() -> NovelConfig.apiClient != loaded, 5000); // the drawer's user-info reload is back
        drawer.getMenu().performIdentifierAction(R.id.nav_login_logout, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", header(R.id.vip_download));
        // After logout the header fields are reset to text of their own, not filled from missing
        // values, so no "null" shows.
        assertFalse(header(R.id.app_name_info), header(R.id.app_name_info).contains("null"));
        assertFalse(header(R.id.txt_diem_danh_time), header(R.id.txt_diem_danh_time).contains("null"));
        assertEquals("", store().getCookie());
        assertFalse(store().getHasCookieStored());
        assertEquals(0, (int) NovelConfig.apiClient.getOffset());
        assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());
        assertEquals(main.getString(R.string.login), TrudioRule.openDrawer(main).getMenu().findItem(R.id.nav_login_logout).getTitle());
    }

    @Test
    public void aNeedLogoutReplyLogsOut() throws Exception {
        main = app.launch();
        logIn("reader7", "secret7");
        // Overwriting the kept cookie with one the server rejects means the reload, started by
        // opening the drawer, gets the log-out reply.
        store().saveCookie("trudio_session=expired;"); // a session the server no longer knows: 401
        TrudioRule.openDrawer(main);
        await(() -> !store().getHasCookieStored(), 5000);
        assertEquals("", store().getCookie());
        assertEquals(0, (int) NovelConfig.apiClient.getOffset());
        assertEquals("0", header(R.id.vip_download));
    }

    @Test
    public void emptyFieldsAndNoNetworkGiveTheirMessages() throws Exception {
        main = app.launch();
        View login = openLogin();
        // An empty password is caught in the form before any request is made, so the toast can be
        // read at once.
        submitLogin(login, "reader5", "");
        assertEquals("Điền Thông Tin Còn Thiếu", lastToast());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the login is refused with the connect-to-internet toast, again
        // without a request.
        shadowOf(cm).setActiveNetworkInfo(null);
        submitLogin(login, "reader5", "secret5");
        assertEquals(main.getString(R.string.ket_noi_internet_de_tai_them), lastToast());
        assertFalse(store().getHasCookieStored());
    }

    @Test
    public void drawerOpenLoadsTheServersEndpointsMinutesAndTokenIntoTheAccount() throws Exception {
        main = app.launch();
        // A fresh ContentRequest is installed so the test holds the very object the drawer's
        // reload fills. A non-empty description marks that the reply has arrived.
        ContentRequest account = NovelConfig.apiClient = new ContentRequest();
        TrudioRule.openDrawer(main);
        await(() -> !account.getDescription().isEmpty(), 5000);
        assertEquals(Collections.singletonList(app.server.websocketEndpoint()), account.getItems());
        assertEquals(30, (int) account.getPageSize());
        // Without a login the title stays empty, unlike the logged-in case, where it is non-empty.
        assertEquals("", account.getTitle());
    }

    // ---- the way a user goes

    private void logIn(String user, String password) throws Exception {
        // The account is created straight at the server, then logged in through the app's own
        // form.
        register(user, user + "@example.com", password);
        submitLogin(openLogin(), user, password);
        await(() -> "10".equals(header(R.id.vip_download)), 5000);
    }

    /** A registration straight at the server, as from another device. */
    private void register(String user, String email, String password) throws Exception {
        okhttp3.FormBody form = new okhttp3.FormBody.Builder().add("username", user).add("email", email)
                .add("password", password).add("password_confirmation", password).build();
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(NovelConfig.urlRegistration).post(form).build()).execute()) {
            // The response body is the failure message, so a rejected registration shows the
            // server's reason.
            assertTrue(r.body().string(), r.isSuccessful());
        }
    }

    /** A tap on a drawer item. */
    private void tap(int item) {
        TrudioRule.openDrawer(main).getMenu().performIdentifierAction(item, 0);
        // Idling runs the fragment transaction that the menu action posted, so the screen it opens
        // can be found.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View openLogin() {
        tap(R.id.nav_login_logout);
        return screen(R.string.login);
    }

    private void submitLogin(View login, String user, String password) {
        text(login, R.id.username, user);
        text(login, R.id.password, password);
        login.findViewById(R.id.btnLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so pending transactions commit. It returns null when no fragment has that tag,
     * and the tests use that null to prove a form has closed.
     */
    private View screen(int tag) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(main.getString(tag));
        return f == null ? null : f.getView();
    }

    private static void text(View form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    private String header(int id) {
        return ((TextView) TrudioRule.find(main.findViewById(R.id.drawer_layout), NavigationView.class).getHeaderView(0).findViewById(id)).getText().toString();
    }

    private NovelDatabaseHelper store() {
        // A new helper on each call, so every check reads what is stored at that moment.
        return new NovelDatabaseHelper(main);
    }

    private static void await(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
        try {
            TrudioRule.waitFor(condition, ms);
        } catch (AssertionError e) {
            // On timeout the last toast is added to the message, since the app reports most
            // failures as toasts.
            throw new AssertionError("timed out; last toast: " + lastToast());
        }
    }

    private static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

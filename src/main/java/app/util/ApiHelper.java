/*
 * Static helpers for an Android client: HTTP GET and POST calls, parsers that turn the server's
 * JSON replies into NovelItem, BookDetail and LabeledFlag models, and small helpers for a view
 * animation, time and percent math, and connectivity checks. Most request helpers open their
 * connection through createConnection, which attaches header values read from NovelConfig static
 * fields, so those fields must be set before any call. Server states come back as marker strings
 * such as need_update, need_logout or need_reinstall rather than as exceptions, so callers must
 * compare against them before parsing. Some calls change process-wide state: httpGet can switch
 * NovelConfig.baseUrl, and sendPostWithCookies and sendPostVerify replace the default
 * CookieHandler.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.BookDetail;
import app.model.LabeledFlag;
import app.model.NovelItem;

public class ApiHelper {
	
	/**
	 * The interpolators are created once and shared by every animator that animateTransition
	 * builds.
	 */
	private final static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private final static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private final static OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);



	/**
	 * Both views start visible at 10% scale. fromView grows to full size in 200 ms and fades out
	 * from 150 ms to 350 ms. toView grows to full size in 300 ms, then shrinks to zero with
	 * acceleration over another 300 ms, so the whole set lasts 600 ms. At the end both views are
	 * set INVISIBLE, so they keep their layout space.
	 */
	public static void animateTransition( final View fromView,  final View toView) {
		fromView.setVisibility(View.VISIBLE);
		toView.setVisibility(View.VISIBLE);



		fromView.setScaleY(0.1f);
		fromView.setScaleX(0.1f);
		// Alpha is reset to 1 so that a view faded by an earlier run starts opaque again.
		fromView.setAlpha(1f);

		toView.setScaleY(0.1f);
		toView.setScaleX(0.1f);

		AnimatorSet transition = new AnimatorSet();

		ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(fromView, "scaleY", 0.1f, 1f);
		scaleDownY.setDuration(200);
		scaleDownY.setInterpolator(decelerateInterpolator);

		ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(fromView, "scaleX", 0.1f, 1f);
		scaleDownX.setDuration(200);
		scaleDownX.setInterpolator(decelerateInterpolator);

		ObjectAnimator scaleAlpha = ObjectAnimator.ofFloat(fromView, "alpha", 1f, 0f);
		scaleAlpha.setDuration(200);
		scaleAlpha.setStartDelay(150);
		scaleAlpha.setInterpolator(decelerateInterpolator);


		ObjectAnimator scaleUpY1 = ObjectAnimator.ofFloat(toView, "scaleY", 0.1f, 1f);
		scaleUpY1.setDuration(300);
		scaleUpY1.setInterpolator(decelerateInterpolator);

		ObjectAnimator scaleUpX1 = ObjectAnimator.ofFloat(toView, "scaleX", 0.1f, 1f);
		scaleUpX1.setDuration(300);
		scaleUpX1.setInterpolator(decelerateInterpolator);

		ObjectAnimator scaleUpY2 = ObjectAnimator.ofFloat(toView, "scaleY", 1f, 0f);
		scaleUpY2.setDuration(300);
		scaleUpY2.setInterpolator(accelerateInterpolator);

		ObjectAnimator scaleUpX2 = ObjectAnimator.ofFloat(toView, "scaleX", 1f, 0f);
		scaleUpX2.setDuration(300);
		scaleUpX2.setInterpolator(accelerateInterpolator);


		// These five start together at time 0; the alpha animator waits out its own 150 ms delay
		// first.
		transition.playTogether(scaleDownY, scaleDownX, scaleAlpha, scaleUpY1, scaleUpX1);
		// The shrink pair is chained after scaleUpY1, so it starts only when the grow ends, at 300
		// ms.
		transition.play(scaleUpY2).with(scaleUpX2).after(scaleUpY1);

		transition.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// This also runs after a cancel, because a cancelled animator still reports its
				// end.
				fromView.setVisibility(View.INVISIBLE);
				toView.setVisibility(View.INVISIBLE);
			}
		});

		transition.start();


	}

	/**
	 * Posts the string as UTF-8 with a text/plain content type and 5 s connect and read timeouts,
	 * and returns the whole body on HTTP 200. Any other status returns a zero-length array, so an
	 * empty 200 body and an error status look the same to the caller. Network failures surface as
	 * IOException. It opens the connection directly instead of through createConnection, so no
	 * NovelConfig headers are sent.
	 */
	public static byte[] postBytes(String urlStr, String jsonString) throws IOException {

		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/plain");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);

		try (OutputStream os = conn.getOutputStream()) {
			byte[] input = jsonString.getBytes("utf-8");
			os.write(input, 0, input.length);
		}

		if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			try (InputStream input = conn.getInputStream()) {
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				int read_length = 0;
				// The loop copies the stream in chunks of up to 1024 bytes until read returns -1
				// at end of stream.
				while ((read_length = input.read(buffer, 0, buffer.length)) != -1) {
					output.write(buffer, 0, read_length);
				}
				return output.toByteArray();
			}
		} else {
			return new ByteArrayOutputStream().toByteArray();
		}
	}

	/**
	 * Builds a form-encoded body in the order JSONObject.keys() yields the keys. Each key and each
	 * value.toString() is URL-encoded as UTF-8, and the pairs are joined by &. For example,
	 * {"q":"a b","page":2} gives q=a+b&page=2, with the pairs possibly in the other order. Nested
	 * objects are sent as their JSON text, and an empty object gives an empty string.
	 */
	private static String toQueryString(JSONObject params) throws UnsupportedEncodingException, JSONException {
		final StringBuilder builder = new StringBuilder();
		boolean first = true;
		final Iterator<String> iterator = params.keys();
		while (iterator.hasNext()) {
			final String key = iterator.next();
			final Object value = params.get(key);

			if (first) {
				first = false;
			} else {
				builder.append("&");
			}

			builder.append(URLEncoder.encode(key, "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(value.toString(), "UTF-8"));
		}

		return builder.toString();
	}

	/**
	 * Every element of the array overwrites the same fields, so the last element wins, tags
	 * included (a new list, so tags the item already had from the search reply are not doubled).
	 */
	public static NovelItem parseNovelDetail(String response, NovelItem novelItem) throws JSONException {
		JSONObject jsonObject;
		jsonObject = new JSONObject(response);
		// A missing key or a wrong type makes a get call throw JSONException. In that case
		// novelItem is left partly updated if earlier setters already ran. An empty array returns
		// novelItem unchanged.
		JSONArray jsonArray = jsonObject.getJSONArray("TRUYENAUDIOCV_MP3");
		for ( int i = 0; i < jsonArray.length() ; i++) {
			JSONObject info = jsonArray.getJSONObject(i);
			novelItem.setNote(info.getString("novel_summary"));
			novelItem.setTotalChapters(info.getInt("novel_pageviews_daily"));
			novelItem.setLikes(info.getInt("novel_pageviews_weekly"));
			novelItem.setComments(info.getInt("novel_pageviews_monthly"));
			novelItem.setCurrentChapter(info.getString("novel_latest_chapter_name"));
			novelItem.setViews(info.getInt("novel_latest_chapter_volume"));
			JSONArray tags = info.getJSONArray("novel_tags");
			ArrayList tagsList = new ArrayList();
			int numNodes = tags.length();
			for (int j = 0; j < numNodes; j++ ) {
				tagsList.add(tags.get(j).toString());
			}
			novelItem.setTags(tagsList);
			novelItem.setGenres(info.getString("novel_rate"));
			novelItem.setTranslator(info.getString("novel_score_avg"));
			novelItem.setPublisher(info.getString("novel_total_views"));
			novelItem.setProgress(info.getInt("novel_is_convert"));
		}
		return novelItem;
	}

	/**
	 * Returns one BookDetail per array element, in server order. Each carries the title and author
	 * from novelItem, an empty string as its fourth argument, and mp3_voice as its rating. If any
	 * element lacks a required key, JSONException is thrown and no list is returned.
	 */
	public static ArrayList<BookDetail> parseMp3List(String response, NovelItem novelItem) throws JSONException {

		JSONObject jsonObject;
		jsonObject = new JSONObject(response);
		JSONArray jsonArray = jsonObject.getJSONArray("TRUYENAUDIOCV_MP3");
		ArrayList items = new ArrayList();
		for ( int i = 0; i < jsonArray.length() ; i++) {
			JSONObject info = jsonArray.getJSONObject(i);
			String id = info.getString("id");
			String title = info.getString("mp3_title");
			String mp3_url = info.getString("mp3_url");
			String mp3_volume = info.getString("mp3_volume");
			Integer mp3_voice = info.getInt("mp3_voice");
			String created_at = info.getString("mp3_created_at");
			String update_at = info.getString("mp3_updated_at");
			BookDetail bookDetail = new BookDetail(id, mp3_url, title, "", novelItem.getTitle(), novelItem.getAuthor(), mp3_volume, created_at, update_at);
			bookDetail.setRating(mp3_voice);
			items.add(bookDetail);
		}
		return items;
	}

	/**
	 * Appends one NovelItem per array element to the caller's items list and returns that same
	 * list, so several replies can be collected into one list. Required keys are read with get
	 * calls that throw; optional keys are read only when has() reports them. A JSONException is
	 * rethrown unchecked, so the method declares nothing. Items appended before the failing
	 * element stay in the caller's list.
	 */
	public static ArrayList parseNovels(String response, ArrayList items) {

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(response);
			JSONArray jsonArray = jsonObject.getJSONArray("TRUYENAUDIOCV_MP3");

			for ( int i = 0; i < jsonArray.length() ; i++) {
				JSONObject info = jsonArray.getJSONObject(i);
				String id = info.getString("novel_id");
				String title = info.getString("novel_name");
				String slug = info.getString("novel_slug");
				String image = info.getString("novel_image_big");
				String image_small = info.getString("novel_image_small");
				String author = info.getString("novel_artist");
				Integer rate = info.getInt("novel_page_views");
				String category = info.getString("novel_categories");
				Integer score  = info.getInt("novel_status");
				String date_add = info.getString("novel_created_at");
				String date_update = info.getString("novel_updated_at");
				NovelItem novelItem = new NovelItem(id, title, slug, image, image_small, author, rate, score, category, 0, date_add, date_update);
				if (info.has("novel_latest_chapter_volume")) {
					novelItem.setViews(info.getInt("novel_latest_chapter_volume"));
				}
				if (info.has("novel_rate")) {
					novelItem.setGenres(info.getString("novel_rate"));
				}
				if (info.has("novel_score_avg")) {
					novelItem.setTranslator(info.getString("novel_score_avg"));
				}
				if (info.has("novel_total_views")) {
					novelItem.setPublisher(info.getString("novel_total_views"));
				}
				if (info.has("novel_total_chapters")) {
					novelItem.setSubtitle(info.getString("novel_total_chapters"));
				}
				if (info.has("novel_tags")) {
					JSONArray tags = info.getJSONArray("novel_tags");
					ArrayList tagsList = new ArrayList();
					int numNodes = tags.length();
					for (int j = 0; j < numNodes; j++ ) {
						tagsList.add(tags.getString(j));
					}
					novelItem.setTags(tagsList);
				}
				items.add(novelItem);
			}
			return items;
		} catch (JSONException e1) {
			// The throw keyword only satisfies the compiler; sneakyThrow itself throws the
			// original JSONException.
			throw sneakyThrow(e1);
		}
	}

	/**
	 * Expects an object, not an array, under the same top-level key, and wraps its status and
	 * message into a LabeledFlag. If either key is missing, JSONException is thrown.
	 */
	public static LabeledFlag parseResponse(String response) throws JSONException {
		JSONObject jsonObject;
		jsonObject = new JSONObject(response);
		JSONObject result = jsonObject.getJSONObject("TRUYENAUDIOCV_MP3");
		Boolean status = result.getBoolean("status");
		String message = result.getString("message");
		return new LabeledFlag(status, message);
	}

	/**
	 * Returns the body on HTTP 200, need_update on 599 and need_logout on 401. It returns null for
	 * any other status and after a connect failure or timeout. Any other exception returns error_
	 * followed by the stack trace. Only spaces are escaped, as %20, and timeOut is applied to both
	 * connect and read, in milliseconds.
	 */
	public static String httpGet(String urlStr, int timeOut) {
		String response = null;
		HttpURLConnection conn = null;

		String url = urlStr.replace(" ", "%20");
		Log.i("WebSocket", url);

		try {
			conn = createConnection(new URL(url));
			conn.setReadTimeout(timeOut);
			conn.setConnectTimeout(timeOut);
			int statusCode = conn.getResponseCode();
			if (statusCode == 599) {
				response = "need_update";
			}
			if (statusCode == 401) {
				response = "need_logout";
			}
			if(statusCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = conn.getInputStream();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				int ch;
				while ((ch = inputStream.read()) != -1) {
					byteArrayOutputStream.write(ch);
				}
				// toString() decodes the bytes with the platform default charset.
				response = byteArrayOutputStream.toString();
			}

		} catch (ConnectException e) {

			// When the chapter-by-novel request fails under the vn language, baseUrl is switched
			// to a fallback host and refreshUrls rebuilds the derived URLs. Only later calls use
			// the new host; this call still returns null.
			if (url.contains(NovelConfig.urlChapterByNovel)) {
				if (NovelConfig.language.equals("vn")) {
					Log.i("WebSocket", "Time-out Cloudflare");
					NovelConfig.baseUrl = "https://ssl.audio-api.example/api-app/";
					NovelConfig.refreshUrls();
				}
			}
		} catch (java.net.SocketTimeoutException e) {
			// handle timeouts
			if (url.contains(NovelConfig.urlChapterByNovel)) {
				if (NovelConfig.language.equals("vn")) {
					Log.i("WebSocket", "Time-out Cloudflare");
					NovelConfig.baseUrl = "https://ssl.audio-api.example/api-app/";
					NovelConfig.refreshUrls();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return String.format("error_%s", Log.getStackTraceString(e));
		} finally {
			// The finally block disconnects on every path, including the early error return.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return response;
	}

	/**
	 * Uses the same markers as httpGet, but any other status becomes error_connection_ plus the
	 * code, e.g. error_connection_500, instead of null. Connect failures and timeouts also return
	 * the error_ stack-trace form here instead of null.
	 */
	public static String httpGetWithCookie(String urlStr, String cookie, int timeOut) {
		String response = null;
		HttpURLConnection conn = null;

		String url = urlStr.replace(" ", "%20");

		if (url.equals(NovelConfig.urlAppDetail)) {
			// The millisecond timestamp makes each app-detail URL unique, so no cached copy can
			// answer it.
			url += "?t=" + System.currentTimeMillis();
		}

		Log.i("WebSocket", url);

		try {
			conn = createConnection(new URL(url));
			conn.setConnectTimeout(timeOut);
			conn.setReadTimeout(timeOut);
			// The cookie and no-cache headers are set only when the final URL equals one of these
			// two. An empty cookie still sends an empty Cookie header. A null cookie throws inside
			// the try and comes back as an error_ string.
			if (url.equals(NovelConfig.urlUserInfo) || url.equals(NovelConfig.urlAppDetail)) {
				if (!cookie.isEmpty()) {
					conn.setRequestProperty("Cookie", cookie);
				} else {
					conn.setRequestProperty("Cookie", "");
				}
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setDefaultUseCaches(false);
				conn.setUseCaches(false);
			}
			int statusCode = conn.getResponseCode();
			if (statusCode == 599) {
				response = "need_update";
			}
			if (statusCode == 401) {
				response = "need_logout";
			}

			if(statusCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = conn.getInputStream();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				int ch;
				while ((ch = inputStream.read()) != -1) {
					byteArrayOutputStream.write(ch);
				}
				response = byteArrayOutputStream.toString();
			}

			if (response == null) { response = "error_connection_" + statusCode; }
			conn.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
			return String.format("error_%s", Log.getStackTraceString(e));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return response;
	}

	/**
	 * Both values are truncated to whole seconds before dividing, so 90500 ms of 300000 gives 90 /
	 * 300 * 100 = 30. If total is under 1000, the divisor is 0 and the double division does not
	 * throw: it gives Infinity, whose intValue is Integer.MAX_VALUE, or NaN, whose intValue is 0,
	 * when millis is also under 1000.
	 */
	public static int percent(long millis, long total) {
		int groupSize = 1000;
		return Double.valueOf(((double) (int) (millis / groupSize)) / (long) ((int) (total / groupSize)) * 100).intValue();
	}

	/**
	 * This is the inverse of percent at whole-second resolution. The product uses long arithmetic
	 * and the / 100 truncates: 30 of 300000 gives 30 * 300 / 100 * 1000 = 90000, and 33 of 100000
	 * gives 3300 / 100 = 33, then 33000.
	 */
	public static long percentToMillis(int percent, long total) {
		int groupSize = 1000;
		return (long)percent * ((int) (total/groupSize))/100 * groupSize;
	}

	/**
	 * fromHtml already turns real break tags into newlines. The replace calls catch literal break
	 * text that appears only after entities such as &lt;br&gt; are decoded.
	 */
	public static String stripHtml(String html) {
		return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace("<br />", "\n")
				.replace("<br>", "\n");
	}
	
	/**
	 * A negative NovelConfig.networkState forces false without asking the system. Otherwise the
	 * result comes from the active network, and networkState is flipped only between 0 and 1 to
	 * mirror it; any other positive value is left unchanged.
	 */
	public static boolean isNetworkAvailable(Context context){
		if(NovelConfig.networkState < 0) { return false; }
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); 
		boolean isAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		if (isAvailable) {
			if (NovelConfig.networkState == 0) {
				NovelConfig.networkState = 1;
			}
		} else {
			if (NovelConfig.networkState == 1) {
				NovelConfig.networkState = 0;
			}
		}
		return isAvailable;
	}

	/**
	 * Only checks that java.net.URL accepts the string, which requires a protocol it knows, such
	 * as http or https. For example, example.com with no scheme returns false.
	 */
	public static boolean isValidUrl(String url) {
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			return false;
		}
		return true;
	}

	/**
	 * Hours appear only when nonzero and minutes are not zero-padded, while seconds always have
	 * two digits. For example, 3725000 ms gives 1:2:05 and 65000 ms gives 1:05.
	 */
	public static String formatDuration(long millis) {
		int h = (int)(millis / 3600000);
		int m = (int)(millis % 3600000) / 60000;
		int s = (int)((millis % 60000) / 1000);
		return (((h > 0) ? (h + ":") : "") + (m + ":") + (s < 10 ? ("0" + s) : ("" + s)));
	}

	/**
	 * Opens with Proxy.NO_PROXY, so any system proxy is bypassed. The four header values are read
	 * from NovelConfig at call time, so a change there applies from the next connection.
	 */
	public static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
		conn.setRequestProperty(NovelConfig.KEY_ACCESS_KEY, NovelConfig.accessKey);
		conn.setRequestProperty(NovelConfig.KEY_APP_VERSION, NovelConfig.appVersion);
		conn.setRequestProperty(NovelConfig.KEY_SIGNED_DATA, NovelConfig.signedData);
		conn.setRequestProperty(NovelConfig.KEY_SIGNATURE, NovelConfig.signature);
		return conn;
	}

	/**
	 * Form-posts params with 20 s timeouts. On HTTP 200 it returns the body; when Set-Cookie
	 * headers exist, it appends _____ and one name=value; pair per cookie, e.g.
	 * {"ok":1}_____sid=abc;. Status 5040 returns need_reinstall, 599 returns need_update, and any
	 * other status returns null.
	 */
	public static String sendPostWithCookies(String urlStr, JSONObject params) throws IOException, URISyntaxException, JSONException {
		Log.i("WebSocket", "SendPost " + urlStr);
		URL url = new URL(urlStr);
		CookieManager cookieManager = new CookieManager();
		// Installs a fresh CookieManager as the process-wide default handler on each call. It
		// replaces any earlier one for all later HttpURLConnection requests in the process.
		CookieHandler.setDefault(cookieManager);
		String addedCookies = "";
		HttpURLConnection con = createConnection(url);
		if (urlStr.equals(NovelConfig.urlIapProgress)) {
			// A cookie entry is honoured only for urlIapProgress. It is removed from the caller's
			// params so that it travels as a header rather than a form field, which changes the
			// caller's object.
			if (params.has("cookie") && !params.getString("cookie").isEmpty()) {
				con.setRequestProperty("Cookie", params.getString("cookie"));
				params.remove("cookie");
			}
		}
		con.setReadTimeout(20000); //milliseconds
		con.setConnectTimeout(20000); // milliseconds
		con.setRequestMethod("POST");
		con.setDoInput(true);
		con.setDoOutput(true);
		//put query
		try (OutputStream os = con.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
			writer.write(toQueryString(params));
			writer.flush();
		}
		int statusCode = con.getResponseCode();
		if (statusCode == 5040) {
			return "need_reinstall";
		}
		if (statusCode == 599) {
			return "need_update";
		}
		if(statusCode == HttpURLConnection.HTTP_OK) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			try (InputStream inputStream = con.getInputStream()) {
				int ch;
				while ((ch = inputStream.read()) != -1) {
					byteArrayOutputStream.write(ch);
				}
			}

			byte[] response = byteArrayOutputStream.toByteArray();

			// get cookies
			Map<String, List<String>> stringListMap = con.getHeaderFields();
			List<String> cookies = stringListMap.get("Set-Cookie");
			if (cookies != null) {
				for (String headerValue : cookies) {
					// Only the first cookie parsed from each header is used. Each cookie is also
					// stored in the manager under baseUrl, and a malformed baseUrl throws
					// URISyntaxException.
					HttpCookie cookie = HttpCookie.parse(headerValue).get(0);
					String cookieName = cookie.getName();
					cookieManager.getCookieStore().add(new URI(NovelConfig.baseUrl), cookie);
					String cookieValue = cookie.getValue();
					addedCookies = addedCookies + cookieName + "=" + cookieValue + ";";
				}
			}

			if (addedCookies.isEmpty()) {
				return new String(response);
			}
			return new String(response) + "_____" + addedCookies;
		}
		return null;
	}

	/**
	 * Sends a POST with an empty body, since opening and closing the output stream is enough to
	 * issue the request. Only the status is used: 200 gives ok, 5040 gives need_reinstall, and
	 * every other status gives need_update. Like sendPostWithCookies, it replaces the default
	 * CookieHandler.
	 */
	public static String sendPostVerify(String urlStr, JSONObject params) throws IOException {
		Log.i("WebSocket", "sendPostVerify " + urlStr);
		URL url = new URL(urlStr);
		CookieManager cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
		HttpURLConnection con = createConnection(url);
		con.setReadTimeout(5000); //milliseconds
		con.setConnectTimeout(5000); // milliseconds
		con.setRequestMethod("POST");
		con.setDoInput(true);
		con.setDoOutput(true);
		con.getOutputStream().close();
		int statusCode = con.getResponseCode();
		if (statusCode == 5040) {
			return "need_reinstall";
		}
		if (statusCode == 599) {
			return "need_update";
		}
		if (statusCode == HttpURLConnection.HTTP_OK) {
			return "ok";
		}
		return "need_update";
	}

	/**
	 * Differs from sendPostWithCookies in four ways. A cookie entry becomes the Cookie header for
	 * any URL, and the connect timeout is 2 s against a 20 s read timeout. Set-Cookie headers are
	 * not read, and a status other than 200, 599 or 5040 returns need_update rather than null.
	 */
	public static String sendPostForm(String urlStr, JSONObject params) throws IOException, JSONException {

		Log.i("WebSocket", "sendPostWithParameter " + urlStr);
		URL url = new URL(urlStr);
		HttpURLConnection con = createConnection(url);
		con.setReadTimeout(20000); //milliseconds
		con.setConnectTimeout(2000); // milliseconds

		con.setRequestMethod("POST");
		con.setDoInput(true);
		con.setDoOutput(true);

		if (params.has("cookie")) {
			con.setRequestProperty("Cookie", params.getString("cookie"));
			params.remove("cookie");
		}


		try (OutputStream os = con.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
			writer.write(toQueryString(params));
			writer.flush();
		}

		int statusCode = con.getResponseCode();
		if (statusCode == 5040) {
			return "need_reinstall";
		}
		if (statusCode == 599) {
			return "need_update";
		}
		if(statusCode == HttpURLConnection.HTTP_OK) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			try (InputStream inputStream = con.getInputStream()) {
				int ch;
				while ((ch = inputStream.read()) != -1) {
					byteArrayOutputStream.write(ch);
				}
			}
			return byteArrayOutputStream.toString();
		}
		return "need_update";
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, and the erased cast checks nothing,
		// so the original checked exception propagates unchanged. The method never returns
		// normally.
		throw (T) thrown;
	}
}

/*
 * Streams chapter audio to an ExoPlayer player over a WebSocket. open picks a random server,
 * connects with auth headers and reads the chapter settings from the URI. The socket listener
 * answers authentication with a download request. When the server reports the part count, a queue
 * of that size is created and its entries are fetched one part per step on a single background
 * thread, either by HTTP request for URL entries or by posting the entry to a speech synthesis
 * URL, and each result is stored through saveAudioChunk. read copies bytes out of the queue chunk
 * by chunk, and any failure recorded in the shared errorMessage is raised as an IOException on the
 * next read.
 */
package com.apps.trudio;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import app.util.ApiHelper;
import app.util.NovelConfig;

import codec.Base64Codec;
import codec.DecodeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AudioQueue;
import app.model.BookDetail;

public class AudioDataSource implements DataSource {
    private WebSocket webSocket;
    private Uri uri;

    /**
     * Counts failed fetches across all parts and is reset to 0 only after a successful server
     * download, so failures on different parts add up until one succeeds.
     */
    Integer retryCount =0;
    Integer maxRetries = 30;
    /**
     * Read cursor used only by read: the queue part being played and the byte position inside it.
     */
    private int chunkIndex = 0;
    private int chunkOffset = 0;
    private String language= "vi";
    private String chapterId = "";
    private String novelSlug ="";
    private String voice ="";
    private String listenMode ="";
    /**
     * Written by the socket callback and download threads and read by the player thread, hence
     * volatile; any non-empty value makes every later read throw.
     */
    private volatile String errorMessage ="";
    /**
     * Replaced by createQueue when the server reports the part count; volatile so the player
     * thread sees the new queue.
     */
    volatile AudioQueue queue;
    /**
     * Main-thread handler, used only to delay the first download step.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so download steps run one after another and never overlap.
     */
    private  ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OkHttpClient client = new OkHttpClient();

    /**
     * The retry does not use the arguments to pick a part; it goes back through downloadNext,
     * which rescans the queue status. With retryCount starting at 0 and maxRetries 30, retries
     * happen at counts 0 through 30, so the 32nd failure in a row sets the error instead.
     */
    public void retryPart(final Integer queueIndex,final String linkByIndex){
        if(retryCount <= maxRetries){
            retryCount++;
            downloadNext();
        }else {
            errorMessage ="Try Download "+ retryCount +" Times, Part: "+queueIndex +" Failed";
        }
    }

    /**
     * Sent only after the server reports authen_success, so webSocket is already connected; the
     * packet takes its fields from what open read out of the URI.
     */
    public void sendDownloadRequest(){

        // Without a voice there is nothing to request, so the error is recorded and read will
        // throw.
        if(voice == null || voice.isEmpty()){
            errorMessage ="Not Found Chapter To Download";
            return;
        }
        try {
        JSONObject packet = new JSONObject();
        // "download", "audiobook" and any other mode build the same add_job_listen packet; only
        // "listen" asks for chapter text with a different command and field names.
        switch (listenMode) {
            case "download":
                packet.put("command", "add_job_listen");
                packet.put("id", chapterId);
                packet.put("novel_slug", novelSlug);
                packet.put("listen_mode", listenMode);
                break;
            case "listen":
                packet.put("command", "get_text_app_offical_v2");
                packet.put("chapter_id", chapterId);
                // Both manga_id and manga_slug carry the novel slug.
                packet.put("manga_id", novelSlug);
                packet.put("manga_slug", novelSlug);
                packet.put("need_check_url_available", 2);
                break;
            case "audiobook":
            default:
                packet.put("command", "add_job_listen");
                packet.put("id", chapterId);
                packet.put("novel_slug", novelSlug);
                packet.put("listen_mode", listenMode);
                break;

        }
        // Fields common to every mode are appended after the mode-specific ones.
        packet.put("language", language);
        packet.put("voice", voice);
        packet.put("chapter_number", "");
        packet.put("split_text_only", 1);
        packet.put("app_download", 1);
        Log.i("WebSocket", packet.toString());
        webSocket.send(packet.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {

    }

    /**
     * Returns -1 (ExoPlayer's unset length) because the total size is unknown; data arrives later
     * through the socket listener and read.
     */
    @Override
    public long open(DataSpec dataSpec) {
        uri = dataSpec.uri;

        // The server list comes from NovelConfig; an empty list records an error and stops before
        // any connection is made.
        ArrayList list = NovelConfig.apiClient.getItems();
        if(list.size() ==0){
            errorMessage ="NOT FOUND AVAILABLE SERVER";
            return -1L;
        }
        Integer random = new Random().nextInt(list.size());

        String server = (String) list.get(random);
        String language = "vi";
        // The app setting "vn" stays "vi" in the endpoint; other values pass through, e.g. "en"
        // gives language=en.
        if(!NovelConfig.language.equals("vn")){
            language = NovelConfig.language;
        }
        String token =  NovelConfig.apiClient.getTitle();
        String token2 = NovelConfig.apiClient.getDescription();
        String wss_endpoint ="";
        // Token priority: token, then token2, then none; only the first non-empty one is put in
        // the query.
        if(token != null && !token.isEmpty()){
            wss_endpoint = server+"/?token="+token+"&language="+language;
        }else if(token2 != null && !token2.isEmpty()){
            wss_endpoint = server+"/?token2="+token2+"&language="+language;
        }else{
            wss_endpoint = server+"/?language="+language;
        }

        if(wss_endpoint.isEmpty()){
            errorMessage ="SERVER ENDPOINT ERROR";
            return -1L;
        }

        // the endpoint carries the access token, so only the server is logged
        Log.i("WebSocket", "Download WSS "+server);
        Log.i("WebSocket", "Download Uri "+dataSpec.uri);
        // Chapter settings come from the player URI query: voice, id, novel_slug, lang and type.
        voice = dataSpec.uri.getQueryParameter("voice");
        chapterId = dataSpec.uri.getQueryParameter("id");
        novelSlug = dataSpec.uri.getQueryParameter("novel_slug");
        this.language = dataSpec.uri.getQueryParameter("lang");
        listenMode = dataSpec.uri.getQueryParameter("type");
        // Normalizes "vn" to "vi" for the language sent in the download packet.
        if(this.language.equals("vn")){
            this.language = "vi";
        }

        Request request = new Request.Builder()
                .url(wss_endpoint)
                .addHeader("Origin", "https://sonora.example")
                .addHeader(NovelConfig.KEY_ACCESS_KEY, NovelConfig.accessKey)
                .addHeader(NovelConfig.KEY_APP_VERSION, NovelConfig.appVersion)
                .addHeader(NovelConfig.KEY_SIGNED_DATA, NovelConfig.signedData)
                .addHeader(NovelConfig.KEY_SIGNATURE, NovelConfig.signature)
                .build();
        // An instance that already holds a socket does not reconnect.
        if(webSocket != null){
            return -1L;
        }
        // Listener callbacks run on OkHttp threads, so work that downloads is handed to the
        // executor rather than done inline.
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            private void runNextDownload() {
                downloadNext();
            }

            private void scheduleDownloadNext() {
                // After close shuts the executor down, delayed posts that fire later do nothing.
                if (!executor.isShutdown()) executor.execute(this::runNextDownload);
            }
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
            }
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
            }
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.i("WebSocket", "Message Download received "+text);
                try {
                    JSONObject json = new JSONObject(text);
                    // Messages without a command field are ignored.
                    if (!json.has("command")) return;
                    String command = json.getString("command");
                    switch (command) {
                        // The download request can only be sent once the server accepts the
                        // connection.
                        case "authen_success":
                            sendDownloadRequest();
                            break;
                        case "authen_fail":
                        case "too_short_app":
                        case "authen_fail_watch_ads":
                            errorMessage =command;
                            break;
                        // Texts shorter than 500 characters are dropped; longer ones are stored
                        // with HTML stripped and the chapter id as title.
                        case "receive_text":
                            if(json.getString("data").length()>= 500){
                                BookDetail book = new BookDetail();
                                book.setTitle(chapterId);
                                book.setDescription(ApiHelper.stripHtml(json.getString("data")));
                                NovelConfig.downloadedTexts.add(book);
                            }
                            break;
                        case "receive_text_app":
                            if(json.getString("text").length()>= 500){
                                BookDetail book = new BookDetail();
                                book.setTitle(chapterId);
                                book.setDescription(ApiHelper.stripHtml(json.getString("text")));
                                NovelConfig.downloadedTexts.add(book);
                            }
                            break;
                        // Audio pushed by the server is base64 in data and is written straight to
                        // the queue slot named by index.
                        case "sent_audio":
                            int index = json.getInt("index");
                            saveAudioChunk(index, json.getString("data"), new byte[0]);
                            break;
                        // The server's message becomes the error that the next read throws.
                        case "error_return":
                        case "error_with_message":
                            errorMessage = json.getString("data");
                            break;
                        case "receive_url_app":
                            break;
                        // data holds the part count and linkDirectAudio the entries to fetch,
                        // appended to the new queue in order.
                        case "wait_for_audio":
                            JSONArray linkDirectAudios = json.getJSONArray("linkDirectAudio");
                            int queueLength = json.getInt("data");
                            if (queueLength < 0) {
                                errorMessage = "Invalid queue length: " + queueLength;
                                break;
                            }
                            // A new queue drops any chunks stored before.
                            createQueue(queueLength);
                            if (linkDirectAudios.length() > 0) {
                                for(int i=0;i< linkDirectAudios.length();i++){
                                    queue.getLinks().add(linkDirectAudios.getString(i));
                                }


                                int maxJobOnlineGenerate = -1; // mặc định (nếu không có)
                                if (json.has("maxJobOnlineGenerate")) {
                                    maxJobOnlineGenerate = json.getInt("maxJobOnlineGenerate");
                                }

                                // Downloading starts only when maxJobOnlineGenerate is present and
                                // between 0 and 4, e.g. 3 schedules the first step after 200 ms on
                                // the main thread, which then hands it to the executor; absent or
                                // 5 and above starts nothing from here.
                                if (maxJobOnlineGenerate >= 0 &&maxJobOnlineGenerate < 5) {
                                    handler.postDelayed(this::scheduleDownloadNext, 200);
                                }
                            }

                            break;

                        default:
                            break;


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed message is treated as fatal through errorMessage.
                    errorMessage = e.getMessage();
                }
                super.onMessage(webSocket, text);
            }

        });
        return  -1L;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * Each call serves at most one chunk. Example with a 1000-byte chunk and length 400: it copies
     * 400, then 400 more (offset 800), and then, since 800 + 400 is not below 1000, the last 200,
     * moving to the next chunk with offset 0.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if(!errorMessage.isEmpty()){
            throw new IOException(errorMessage);
        }
        // Returns 0 while the queue does not exist yet or has no parts.
        if(queue == null || queue.getSize() ==0){
            return 0;
        }
        // Past the last part, -1 reports end of input.
        if (chunkIndex + 1 > queue.getSize()) {
            return -1;
        }

        byte[] chunkAudio = queue.getChunk(chunkIndex);
        // An empty chunk means that part has not arrived yet, so 0 is returned and the same chunk
        // is tried again.
        if(chunkAudio.length ==0){
            return 0;
        }
        int bytesRead;

        // When the request reaches exactly the chunk end, the else branch runs so the chunk is
        // finished and the cursor advances.
        if (chunkOffset + length < chunkAudio.length) {
            System.arraycopy(chunkAudio, chunkOffset, buffer, offset, length);
            chunkOffset += length;
            bytesRead = length;
        } else {
            bytesRead = chunkAudio.length - chunkOffset;
            System.arraycopy(chunkAudio, chunkOffset, buffer, offset, bytesRead);
            chunkIndex += 1;
            chunkOffset = 0;
        }
        Log.i("WebSocket", "read: " + bytesRead+" at trunk: "+chunkIndex);
        return bytesRead;
    }

    @Override
    public void close() {
        if(webSocket != null){
            // Code 1000 is the normal closure status.
            webSocket.close(1000, "Closed by Client");
        }
        // Shuts down the client's dispatcher executor, so this client cannot open new connections
        // after close, and the download executor's thread.
        client.dispatcher().executorService().shutdown();
        executor.shutdown();
    }

    /**
     * Every data source it creates has its own socket, queue, executor and HTTP client.
     */
    static class AudioDataSourceFactory implements DataSource.Factory {

        @Override
        public DataSource createDataSource() {
            return new AudioDataSource();
        }

    }
    /**
     * A reply with status 1 stores the chunk under the index the reply names and chains the next
     * step; any other status, a parse error or any other exception goes to retryPart. A reply
     * without a status field stores nothing and starts no further step.
     */
    public void downloadFromServer(final Integer queueIndex,final String linkByIndex){
        String responseData;
        try {
            responseData = ApiHelper.httpGet(linkByIndex,5000);
            Log.i("WebSocket", "Download from Sonora "+queueIndex);
        JSONObject object = new JSONObject(responseData);
        if(object.has("status")){
            int status = object.getInt("status");
            if(status == 1)
            {
                retryCount = 0;
                saveAudioChunk(object.getInt("index"), object.getString("data"), null); // Lưu audio trả về vào chunk lưu trong queue
                downloadNext(); // được gọi để thực hiện download phần tiếp theo
            }else{
                retryPart(queueIndex,linkByIndex);
            }
        }
        } catch (JSONException e) {
            // Xử lý ngoại lệ khi không thể phân tích JSON
            e.printStackTrace();
            retryPart(queueIndex,linkByIndex);
        }catch (Exception e){
            retryPart(queueIndex,linkByIndex);
            e.printStackTrace();
        }
    }

    /**
     * The queue entry is the text to speak and is posted as the request body; the voice index
     * defaults to 3 for Vietnamese and 1 for other languages unless NovelConfig.voiceIndex is
     * non-zero. Example: language "en" with voiceIndex 0 gives index 1, which falls to the en-US
     * default.
     */
    public void requestGoogleTts(final Integer queueIndex,final String body) {
        int voiceIndex;
        String lang = "vi-VN";
        String voice;
        String pitch = "0.500000";
        // voice index defaults to 3 for Vietnamese and to 1 for every other language
        switch(NovelConfig.language) {
            case "vn":
            case "vi":
                voiceIndex = 3;
                if(NovelConfig.voiceIndex != 0){
                    voiceIndex = NovelConfig.voiceIndex;
                }
                break;
            default:
                voiceIndex = 1;
                if(NovelConfig.voiceIndex != 0){
                    voiceIndex = NovelConfig.voiceIndex;
                }
                break;
        }
        // pick locale, voice name and pitch from the voice index
        switch(NovelConfig.language) {
            case "en":
                switch (voiceIndex) {
                    case 2:
                        lang = "en-gb";
                        voice = "gba";
                        break;
                    case 5:
                        lang = "en-gb";
                        voice = "gbc";
                        break;
                    case 6:
                        lang = "en-gb";
                        voice = "gbb";
                        break;
                    case 7:
                        lang = "en-au";
                        voice = "aua";
                        break;
                    case 8:
                        lang = "en-au";
                        voice = "aub";
                        break;
                    case 9:
                        lang = "en-in";
                        voice = "iob";
                        break;
                    default:
                        lang = "en-US";
                        voice = "iob";
                        break;
                }
                break;
            case "vi":
            case "vn":
                switch (voiceIndex) {
                    case 1:
                        // Only index 1 raises the pitch above the 0.5 default.
                        pitch = "0.532000";
                        voice = "gft";
                        break;
                    case 2:
                        voice = "vid";
                        break;
                    case 4:
                        voice = "vie";
                        break;
                    case 6:
                        voice = "vif";
                        break;
                    default:
                        voice = "gft";
                        break;
                }
                break;
            case "zh":
                switch (voiceIndex) {
                    case 2:
                        lang = "cmn-cn";
                        voice = "ccd";
                        break;
                    case 3:
                        lang = "yue-hk";
                        voice = "jar";
                        break;
                    case 4:
                        lang = "yue-hk";
                        voice = "yud";
                        break;
                    case 5:
                        lang = "cmn-tw";
                        voice = "ctc";
                        break;
                    case 6:
                        lang = "cmn-tw";
                        voice = "ctd";
                        break;
                    default:
                        lang = "cmn-cn";
                        voice = "ccc";
                        break;
                }
                break;
            // Languages other than en, vi, vn and zh keep the vi-VN locale and send an empty voice
            // name.
            default:
                voice = "";
                break;
        }
        String baseUrl ="https://www.google.com/speech-api/v2/synthesize?client=android-tts/com.apps.google:1.1.0&lang="+lang+"&rate=16000&speed=0.527145&pitch="+pitch+"&key=YOUR_API_KEY&name="+voice;

        try {
            byte[] audioBytes = ApiHelper.postBytes(baseUrl, body);
            // An empty response counts as a failure and is retried like an exception.
            if(audioBytes.length>0){
                saveAudioChunk(queueIndex, "", audioBytes);
                downloadNext();
            }else{
                retryPart(queueIndex,body);
            }
        }catch (Exception e){
            retryPart(queueIndex,body);
            e.printStackTrace();
        }
    }

    /**
     * Base64 text in data takes precedence over audioByte; an empty data string keeps the raw
     * bytes. Indexes outside the queue, or a missing queue, are ignored.
     */
    public void saveAudioChunk(Integer index, String data, byte[] audioByte){
        byte[] audioBytes = audioByte;
        if (queue == null || index == null || index < 0 || index >= queue.getSize()) {
            return;
        }
        try {
            if (!data.isEmpty()) {
                audioBytes = Base64Codec.decode(data);
            }
            queue.setChunk(index, audioBytes);
            // Every stored chunk adds one, including a repeat of the same index.
            queue.setLoadedCount(queue.getLoadedCount() + 1);

            // Integer values are compared with equals, since == on boxed Integers compares
            // references.
            if (index.equals(queue.getCurrentIndex()) && index < queue.getSize() - 1) {
                queue.setCompleted(false);
            }

            // Example: with 4 parts, the fourth stored chunk marks the queue completed, which
            // stops downloadNext.
            if(queue.getLoadedCount().equals(queue.getSize())){
                queue.setCompleted(true);
            }
        }catch (DecodeException e){
            e.printStackTrace();
            errorMessage = "Audio Part " + index + " Could Not Be Decoded";
        }

    }

    /**
     * Each call starts at most one fetch; the fetch methods call downloadNext again on success, so
     * parts are loaded one after another.
     */
    public  void downloadNext(){
        if (queue != null && queue.isCompleted()) {
           return;
        }

        ArrayList<String> links = queue.getLinks();
        for(int i = 0; i< links.size(); i++){
            if(queue == null) break;
            if(i >= queue.getSize()) break;
            int queueStatus = queue.getStatus(i);
            // A part with status 0 ends the scan, so no later part is fetched before it.
            if(queueStatus == 0) break;

            // Status 2 marks the part to fetch: URL entries are downloaded, any other entry is
            // sent to speech synthesis.
            if (queueStatus == 2) {

                String curLink = links.get(i);
                if(ApiHelper.isValidUrl(curLink)){
                    downloadFromServer(i,curLink); // grab next audio bytes and break
                }else{
                    requestGoogleTts(i,curLink);
                }
                break;
            }
        }
    }

    /**
     * Called from the socket thread; read sees the new queue through the volatile field and plays
     * from its own cursor.
     */
    public void createQueue(Integer length){
        this.queue = new AudioQueue(length);
    }
}

/*
 * Stand-in for the app's backend: the WebSocket audio server that AudioDataSource talks to. Each
 * chapter's audio is spoken from the chapter's text by espeak-ng into one WAV file, which is split
 * into parts that the client joins back in order: pushed as base64 in "sent_audio" messages, or,
 * for downloads, listed in "wait_for_audio" as linkDirectAudio URLs that answer {status, index, data}.
 */
package trudio.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

final class AudioService {

    /** Texts shorter than this are refused with "too_short_app". */
    static final int MIN_TEXT = 20;
    /** Above this many jobs at once the client is told not to pull parts, and they are pushed. */
    static final int MAX_PULL_JOBS = 5;

    private final Catalog catalog;
    private final Accounts accounts;
    private final ExecutorService jobs;
    private final Gson gson;
    private final AtomicInteger running = new AtomicInteger();
    private final AtomicLong jobIds = new AtomicLong();
    private final Map<String, byte[]> wavCache = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > 64;
        }
    });
    private final Map<String, byte[][]> partsByJob = Collections.synchronizedMap(new LinkedHashMap<String, byte[][]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[][]> eldest) {
            return size() > 64;
        }
    });

    AudioService(Catalog catalog, Accounts accounts, ExecutorService jobs, Gson gson) {
        this.catalog = catalog;
        this.accounts = accounts;
        this.jobs = jobs;
        this.gson = gson;
    }

    /** A listener for one WebSocket connection opened at url ("/ws/?token=..&language=.."). */
    WebSocketListener listener(HttpUrl url, String root) {
        return new Connection(url, root);
    }

    /** One part of a pulled job, as AudioDataSource.downloadFromServer reads it. */
    JsonObject part(String jobId, String index) {
        JsonObject o = new JsonObject();
        byte[][] parts = partsByJob.get(jobId);
        int i;
        try {
            i = Integer.parseInt(index);
        } catch (NumberFormatException e) {
            i = -1;
        }
        o.addProperty("index", i);
        if (parts == null || i < 0 || i >= parts.length) {
            o.addProperty("status", 0);
            o.addProperty("message", "Không tìm thấy phần âm thanh");
            return o;
        }
        o.addProperty("status", 1);
        o.addProperty("data", Base64.getEncoder().encodeToString(parts[i]));
        return o;
    }

    /** Voice indexes (as digits, e.g. 13) whose audio of this chapter has been made, or 0. */
    int voicesMade(Catalog.Chapter c) {
        TreeSet<Character> digits = new TreeSet<>();
        synchronized (wavCache) {
            for (String key : wavCache.keySet()) {
                String[] k = key.split("\\|");
                if (k[0].equals(c.id) && k[2].length() == 1 && Character.isDigit(k[2].charAt(0))) {
                    digits.add(k[2].charAt(0));
                }
            }
        }
        StringBuilder s = new StringBuilder();
        for (char d : digits) {
            s.append(d);
        }
        return s.length() == 0 ? 0 : Integer.parseInt(s.toString());
    }

    /** The chapter spoken as a WAV file (22050 Hz mono 16-bit PCM), made once per language and voice. */
    byte[] chapterWav(Catalog.Chapter c, String language, String voice) throws IOException {
        String lang = language == null || language.isEmpty() ? "vi" : language;
        String key = c.id + "|" + lang + "|" + (voice == null ? "" : voice);
        byte[] cached = wavCache.get(key);
        if (cached != null) {
            return cached;
        }
        Path dir = Files.createTempDirectory("trudio-tts");
        Path text = dir.resolve("chapter.txt");
        Path wav = dir.resolve("chapter.wav");
        try {
            Files.write(text, (c.title + ".\n" + c.text).getBytes(StandardCharsets.UTF_8));
            Process p = new ProcessBuilder("espeak-ng", "-v", espeakVoice(lang, voice), "-b", "1",
                    "-w", wav.toString(), "-f", text.toString())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("espeak-ng timed out");
            }
            if (p.exitValue() != 0 || !Files.isRegularFile(wav)) {
                throw new IOException("espeak-ng failed with exit code " + p.exitValue());
            }
            byte[] bytes = Files.readAllBytes(wav);
            wavCache.put(key, bytes);
            return bytes;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        } finally {
            Files.deleteIfExists(text);
            Files.deleteIfExists(wav);
            Files.deleteIfExists(dir);
        }
    }

    /** The app's voice index (1-9, 0 default) mapped to an espeak-ng voice of the language. */
    static String espeakVoice(String language, String voice) {
        int v;
        try {
            v = Integer.parseInt(voice == null ? "" : voice.trim());
        } catch (NumberFormatException e) {
            v = 0;
        }
        switch (language) {
            case "en":
                String[] en = {"en-us", "en-us+f3", "en-gb", "en-us", "en-gb-x-rp", "en-gb+f3", "en-gb-scotland",
                        "en-gb-x-gbclan", "en-us+f4", "en-029"};
                return en[Math.max(0, Math.min(v, 9))];
            case "zh":
                String[] zh = {"cmn", "cmn+f3", "cmn", "yue", "yue+f3", "cmn+f4", "cmn+m3"};
                return v < zh.length ? zh[Math.max(v, 0)] : "cmn";
            default:
                String[] vi = {"vi", "vi+f3", "vi-vn-x-central", "vi", "vi-vn-x-south", "vi+f4", "vi-vn-x-south+f2"};
                return v < vi.length ? vi[Math.max(v, 0)] : "vi";
        }
    }

    static byte[][] split(byte[] bytes, int partSize) {
        int count = Math.max(1, (bytes.length + partSize - 1) / partSize);
        byte[][] parts = new byte[count][];
        for (int i = 0; i < count; i++) {
            parts[i] = Arrays.copyOfRange(bytes, i * partSize, Math.min(bytes.length, (i + 1) * partSize));
        }
        return parts;
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    private final class Connection extends WebSocketListener {
        private final HttpUrl url;
        private final String root;
        private Accounts.Account account;
        private Accounts.Guest guest;

        Connection(HttpUrl url, String root) {
            this.url = url;
            this.root = root;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            String token = url.queryParameter("token");
            String token2 = url.queryParameter("token2");
            if (token != null && !token.isEmpty()) {
                account = accounts.byWebsocketToken(token);
            } else if (token2 != null && !token2.isEmpty()) {
                guest = accounts.guest(token2);
            }
            if (account == null && guest == null) {
                send(webSocket, command("authen_fail"));
                webSocket.close(1000, "authen_fail");
            } else if (!accounts.canListen(account, guest)) {
                send(webSocket, command("authen_fail_watch_ads"));
                webSocket.close(1000, "authen_fail_watch_ads");
            } else {
                send(webSocket, command("authen_success"));
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject packet;
            try {
                packet = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                send(webSocket, message("error_return", "Gói tin không hợp lệ"));
                return;
            }
            if (account == null && guest == null) {
                send(webSocket, command("authen_fail"));
                return;
            }
            jobs.execute(() -> runJob(webSocket, packet));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        private void runJob(WebSocket webSocket, JsonObject packet) {
            String command = text(packet, "command", "");
            boolean listen = "get_text_app_offical_v2".equals(command);
            if (!listen && !"add_job_listen".equals(command)) {
                send(webSocket, message("error_return", "Lệnh không được hỗ trợ: " + command));
                return;
            }
            String chapterId = text(packet, listen ? "chapter_id" : "id", "");
            boolean download = !listen && "download".equals(text(packet, "listen_mode", ""));
            String language = text(packet, "language", text(url, "language"));
            String voice = text(packet, "voice", "");

            Catalog.Chapter chapter = catalog.chapter(chapterId);
            if (chapter == null) {
                send(webSocket, message("error_with_message", "Không tìm thấy chương " + chapterId));
                return;
            }
            if (chapter.text.trim().length() < MIN_TEXT) {
                send(webSocket, command("too_short_app"));
                return;
            }
            int others = running.getAndIncrement();
            byte[] wav;
            try {
                wav = chapterWav(chapter, language, voice);
            } catch (IOException e) {
                send(webSocket, message("error_return", "Không tạo được âm thanh: " + e.getMessage()));
                return;
            } finally {
                running.decrementAndGet();
            }
            try {
                accounts.charge(account, guest, download);
            } catch (Accounts.Refusal r) {
                if ("authen_fail_watch_ads".equals(r.getMessage())) {
                    send(webSocket, command("authen_fail_watch_ads"));
                } else {
                    send(webSocket, message("error_with_message", r.getMessage()));
                }
                return;
            }

            JsonObject textMessage = listen ? command("receive_text_app") : command("receive_text");
            textMessage.addProperty(listen ? "text" : "data", html(chapter.title + "\n" + chapter.text));
            textMessage.addProperty("chapter_id", chapter.id);
            send(webSocket, textMessage);

            byte[][] parts = split(wav, catalog.setting("audio_part_bytes"));
            JsonObject wait = command("wait_for_audio");
            wait.addProperty("data", parts.length);
            wait.addProperty("maxJobOnlineGenerate", others);
            JsonArray links = new JsonArray();
            boolean pull = download && others < MAX_PULL_JOBS;
            if (pull) {
                String job = String.valueOf(jobIds.incrementAndGet());
                partsByJob.put(job, parts);
                for (int i = 0; i < parts.length; i++) {
                    links.add(root + "/api-app/audio/" + job + "/" + i);
                }
            }
            wait.add("linkDirectAudio", links);
            send(webSocket, wait);
            if (!pull) {
                for (int i = 0; i < parts.length; i++) {
                    JsonObject sent = command("sent_audio");
                    sent.addProperty("index", i);
                    sent.addProperty("data", Base64.getEncoder().encodeToString(parts[i]));
                    send(webSocket, sent);
                }
            }
        }

        private void send(WebSocket webSocket, JsonObject message) {
            webSocket.send(gson.toJson(message));
        }
    }

    private static JsonObject command(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("command", name);
        return o;
    }

    private static JsonObject message(String name, String data) {
        JsonObject o = command(name);
        o.addProperty("data", data);
        return o;
    }

    private static String text(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    private static String text(HttpUrl url, String key) {
        String v = url.queryParameter(key);
        return v == null ? "vi" : v;
    }
}

package app.model;

import java.util.ArrayList;

/**
 * The audio parts of one chapter as announced by the server ("wait_for_audio"): a link per part
 * (a URL to fetch or a text to synthesize) and the bytes of each part once loaded.
 */
public class AudioQueue {
    private final Integer size;
    private final ArrayList<String> links = new ArrayList<>();
    private final byte[][] chunks;
    private Integer loadedCount = 0;
    private boolean completed = false;

    public AudioQueue(Integer length) {
        size = length;
        // Slots start empty, never null, so getStatus and getCurrentIndex can read length
        // directly.
        chunks = new byte[length][];
        for (int i = 0; i < length; i++) {
            chunks[i] = new byte[0];
        }
    }

    public Integer getSize() {
        return size;
    }

    public ArrayList<String> getLinks() {
        return links;
    }

    /** The bytes of a part; empty until it is loaded. */
    public byte[] getChunk(int index) {
        return chunks[index];
    }

    public void setChunk(Integer index, byte[] bytes) {
        // Null is stored as empty, which marks the part as still to download.
        chunks[index] = bytes == null ? new byte[0] : bytes;
    }

    /** 0 = no such part, 1 = loaded, 2 = still to download. */
    public int getStatus(int index) {
        if (index < 0 || index >= size) {
            return 0;
        }
        return chunks[index].length > 0 ? 1 : 2;
    }

    public Integer getLoadedCount() {
        return loadedCount;
    }

    /**
     * Set by callers; nothing here derives it from the chunks, unlike getCurrentIndex.
     */
    public void setLoadedCount(Integer count) {
        loadedCount = count;
    }

    /** The first part not loaded yet (size when all are). */
    public Integer getCurrentIndex() {
        // Stops at the first gap: size 4 with parts 0 and 2 loaded gives 1.
        for (int i = 0; i < size; i++) {
            if (chunks[i].length == 0) {
                return i;
            }
        }
        return size;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}

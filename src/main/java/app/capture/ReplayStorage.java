/*
 * Keeps session replay events as files in the app's replay-events directory, one file per stored
 * batch. Each file is named by session id and a sequence number that survives restarts through the
 * key-value store. storeEvents writes a batch, getDataBlocks lists the file paths in order, and
 * readDataBlock parses them back with the replay's Gson. Every public method is synchronized on
 * the instance, so sequence updates and file changes do not interleave.
 */
package app.capture;

import android.content.Context;

import com.amplitude.android.sessionreplay.SessionReplay;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.model.ReplayEvent;
import app.storage.KeyValueStore;
import app.view.Logger;

public final class ReplayStorage extends KeyValueStore {
    public int currentSequenceId;
    public final String storageKey;
    public final SessionReplay replay;
    private final File directory;

    public ReplayStorage(SessionReplay replay,
                         Context context, Logger logger) {
        super(context, logger);
        this.replay = replay;
        this.directory = new File(context.getFilesDir(), "replay-events");
        String key = "replay-storage-current-sequence-id";
        this.storageKey = key;
        String storedValue = getString(key);
        // Integer.parseInt throws NumberFormatException if the stored text is not a number.
        this.currentSequenceId = storedValue != null ? Integer.parseInt(storedValue) : 0;
        // Persist the initial sequence id when none was stored yet
        if (storedValue == null) {
            putString(key, String.valueOf(currentSequenceId));
        }
    }

    /**
     * Writes the events, one JSON text a line, as the data block "replay-<sessionId>-<sequenceId>"
     * and moves the persisted sequence id on.
     */
    public synchronized void storeEvents(long sessionId, List<String> events) throws IOException {
        directory.mkdirs();
        // With session 1700 and sequence 3 the file is replay-1700-3; the sequence is shared
        // across sessions and is not restarted per session.
        File block = new File(directory, "replay-" + sessionId + "-" + currentSequenceId);
        Files.write(block.toPath(), events, StandardCharsets.UTF_8);
        // Incremented only after Files.write returns, so a failed write leaves the number for the
        // next attempt.
        currentSequenceId++;
        putString(storageKey, String.valueOf(currentSequenceId));
    }

    /**
     * The stored data blocks, oldest session and sequence first.
     */
    public synchronized List<String> getDataBlocks() {
        File[] files = directory.listFiles();
        List<String> blocks = new ArrayList<>();
        // listFiles returns null when the directory does not exist yet, which gives an empty list
        // here.
        if (files == null) return blocks;
        // Compares numerically on the second-to-last dash part (session) and then the last
        // (sequence), so replay-5-10 comes after replay-5-9.
        Arrays.sort(files, Comparator.comparingLong((File f) -> part(f, 2)).thenComparingLong(f -> part(f, 1)));
        for (File file : files) blocks.add(file.getPath());
        return blocks;
    }

    /**
     * A name without enough dash parts or with a non-numeric part makes this throw.
     */
    private static long part(File block, int fromEnd) {
        String[] parts = block.getName().split("-");
        return Long.parseLong(parts[parts.length - fromEnd]);
    }

    public synchronized ArrayList<ReplayEvent> readDataBlock(String uri) throws IOException {
        ArrayList<ReplayEvent> events = new ArrayList<>();
        // The whole file is read into memory, and each line is parsed as one event.
        for (String line : Files.readAllLines(new File(uri).toPath(), StandardCharsets.UTF_8)) {
            events.add(replay.getGson().fromJson(line, ReplayEvent.class));
        }
        return events;
    }

    public synchronized void deleteDataBlock(String uri) {
        // The result of delete is ignored, so a file that is already gone is skipped silently.
        new File(uri).delete();
    }

    /**
     * Drops every stored data block and starts the sequence again at 0.
     */
    public synchronized void reset() {
        for (String block : getDataBlocks()) deleteDataBlock(block);
        currentSequenceId = 0;
        putString(storageKey, "0");
    }
}

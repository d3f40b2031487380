/*
 * Stand-in for the app's native recorder library (libapprecorder with libgnustl_shared), which is
 * not to be had: a Robolectric shadow of EncoderNativeSink's static natives, installed through
 * robolectric.properties. Like the library, its state is per process.
 *
 * - The ring buffer keeps the encoded chunks that the encoder writes, at most the size given to
 *   nInitialize; the oldest go first, and a kept run always starts at a key frame.
 * - An export writes the chunks of the asked range, from the key frame at or before its start, to
 *   dir/uuid.mp4 on a thread of its own. A real MP4 muxer is past what a stand-in should hold, so
 *   the file is this stand-in's own plain container, big-endian: the rotation in degrees (int), the
 *   codec config's length (int) and bytes, then per chunk its time from the first written chunk in
 *   ms (long), its key-frame flag (boolean), its length (int) and its bytes.
 * - The player walks the buffered chunks of a range on a thread of its own, keeping their timing,
 *   and reports its position; it draws nothing, as the surface is the device's.
 */
package net.rallalor.appscopemedia;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(EncoderNativeSink.class)
public class ShadowEncoderNativeSink {

    private static final class Chunk {
        long timeMs;
        long epochMs;
        boolean keyFrame;
        byte[] data;
    }

    private static final Object lock = new Object();
    private static ArrayDeque<Chunk> chunks;
    private static long capacityBytes;
    private static long sizeBytes;
    private static long ptsCorrectionMs;
    private static byte[] codecConfig = new byte[0];
    private static MediaFormat outputFormat;
    private static Exporter exporter;
    private static Player player;
    private static EncoderNativeSink.PlaybackCallback playbackCallback;

    /**
     * The end of the process: its player and export stop and its memory goes. Not named reset,
     * which would shadow EncoderNativeSink.reset(). Robolectric calls only the resetters of its
     * own processed shadows, not of one listed in robolectric.properties, so this runs at no
     * point today; each test class has a JVM of its own instead.
     */
    @Resetter
    public static void endProcess() {
        nFreeResources();
        synchronized (lock) {
            playbackCallback = null;
            codecConfig = new byte[0];
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
        // the libraries that the real class loads are not there
    }

    @Implementation
    protected static boolean nInitialize(int bufferSizeBytes) {
        synchronized (lock) {
            chunks = new ArrayDeque<>();
            capacityBytes = bufferSizeBytes;
            sizeBytes = 0;
            ptsCorrectionMs = 0;
            return bufferSizeBytes > 0;
        }
    }

    @Implementation
    protected static boolean nReset() {
        synchronized (lock) {
            if (chunks == null) {
                return false;
            }
            chunks.clear();
            sizeBytes = 0;
            ptsCorrectionMs = 0;
            return true;
        }
    }

    @Implementation
    protected static void nFreeResources() {
        nStopPlaybackQuietly();
        nStopExportToMp4();
        synchronized (lock) {
            chunks = null;
            sizeBytes = 0;
        }
    }

    @Implementation
    protected static int nWriteVideoChunk(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
        byte[] data = new byte[bufferInfo.size];
        ByteBuffer source = outputBuffer.duplicate();
        source.position(bufferInfo.offset);
        source.get(data);

        synchronized (lock) {
            if (chunks == null || data.length > capacityBytes) {
                return 0;
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codecConfig = data;
                return data.length;
            }
            boolean keyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            if (chunks.isEmpty() && !keyFrame) {
                // nothing can be decoded before the first key frame
                return 0;
            }
            Chunk chunk = new Chunk();
            chunk.timeMs = bufferInfo.presentationTimeUs / 1000 - ptsCorrectionMs;
            chunk.epochMs = System.currentTimeMillis();
            chunk.keyFrame = keyFrame;
            chunk.data = data;
            chunks.addLast(chunk);
            sizeBytes += data.length;

            while (sizeBytes > capacityBytes || !chunks.peekFirst().keyFrame) {
                sizeBytes -= chunks.removeFirst().data.length;
            }
            return data.length;
        }
    }

    @Implementation
    protected static void nSetPtsCorrection(long correctionMs) {
        synchronized (lock) {
            ptsCorrectionMs = correctionMs;
        }
    }

    @Implementation
    protected static boolean nSetFormat(MediaCodec encoder, MediaFormat inputFormat, MediaFormat format) {
        synchronized (lock) {
            outputFormat = format;
            return true;
        }
    }

    @Implementation
    protected static int nGetDurationMs() {
        synchronized (lock) {
            return (chunks == null || chunks.isEmpty()) ? 0 : (int) (chunks.peekLast().timeMs - chunks.peekFirst().timeMs);
        }
    }

    @Implementation
    protected static long nGetStartTimeEpochMs() {
        synchronized (lock) {
            return (chunks == null || chunks.isEmpty()) ? 0 : chunks.peekFirst().epochMs;
        }
    }

    /**
     * The chunks from the key frame at or before startMs up to endMs, positions counted from the
     * first buffered chunk.
     */
    private static List<Chunk> range(int startMs, int endMs) {
        List<Chunk> range = new ArrayList<>();
        synchronized (lock) {
            if (chunks == null || chunks.isEmpty()) {
                return range;
            }
            long first = chunks.peekFirst().timeMs;
            for (Chunk chunk : chunks) {
                long position = chunk.timeMs - first;
                if (position > endMs) {
                    break;
                }
                if (chunk.keyFrame && position <= startMs) {
                    range.clear();
                }
                range.add(chunk);
            }
        }
        return range;
    }

    private static long firstTimeMs() {
        synchronized (lock) {
            return (chunks == null || chunks.isEmpty()) ? 0 : chunks.peekFirst().timeMs;
        }
    }

    @Implementation
    protected static boolean nStartExportToMp4(String workingDir, String uuid, int startMs, int endMs, int videoRotationDegrees, boolean includeBlank, EncoderNativeSink.ExportCallback callback) {
        synchronized (lock) {
            if (chunks == null || exporter != null) {
                return false;
            }
            exporter = new Exporter(new File(workingDir, uuid + "." + RecordService.VIDEO_FILE_EXTENSION), workingDir, uuid, range(startMs, endMs), videoRotationDegrees, callback);
            exporter.start();
            return true;
        }
    }

    @Implementation
    protected static boolean nStopExportToMp4() {
        Exporter running;
        synchronized (lock) {
            running = exporter;
        }
        if (running == null) {
            return false;
        }
        running.interrupt();
        try {
            running.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private static final class Exporter extends Thread {
        private final File file;
        private final String workingDir;
        private final String uuid;
        private final List<Chunk> range;
        private final int degrees;
        private final EncoderNativeSink.ExportCallback callback;

        Exporter(File file, String workingDir, String uuid, List<Chunk> range, int degrees, EncoderNativeSink.ExportCallback callback) {
            super("recorder-export");
            this.file = file;
            this.workingDir = workingDir;
            this.uuid = uuid;
            this.range = range;
            this.degrees = degrees;
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.onStart();
            boolean written = false;
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
                out.writeInt(degrees);
                out.writeInt(codecConfig.length);
                out.write(codecConfig);
                long first = firstTimeMs();
                int percentage = -1;
                for (int i = 0; i < range.size() && !isInterrupted(); i++) {
                    Chunk chunk = range.get(i);
                    out.writeLong(chunk.timeMs - first);
                    out.writeBoolean(chunk.keyFrame);
                    out.writeInt(chunk.data.length);
                    out.write(chunk.data);
                    int done = (i + 1) * 100 / range.size();
                    if (done != percentage) {
                        percentage = done;
                        callback.onProgress(percentage);
                    }
                }
                written = !isInterrupted();
            } catch (IOException e) {
                written = false;
            }
            synchronized (lock) {
                exporter = null;
            }
            if (written) {
                callback.onStop(workingDir, uuid);
            } else {
                file.delete();
                callback.onError();
            }
        }
    }

    @Implementation
    protected static boolean nConfigurePlayback(Surface surface, EncoderNativeSink.PlaybackCallback callback) {
        synchronized (lock) {
            playbackCallback = callback;
            return callback != null;
        }
    }

    @Implementation
    protected static boolean nStartPlayback(int startTimeMs, int endTimeMs) {
        nStopPlaybackQuietly();
        synchronized (lock) {
            if (playbackCallback == null || chunks == null) {
                return false;
            }
            player = new Player(startTimeMs, endTimeMs, playbackCallback);
            player.start();
            return true;
        }
    }

    @Implementation
    protected static boolean nRenderFramePlayback(int positionMs) {
        EncoderNativeSink.PlaybackCallback callback;
        synchronized (lock) {
            callback = playbackCallback;
        }
        if (callback == null) {
            return false;
        }
        callback.onProgress(positionMs);
        return true;
    }

    @Implementation
    protected static boolean nSeekPlayback(int seekPositionMs) {
        Player running;
        synchronized (lock) {
            running = player;
        }
        if (running != null) {
            running.seek(seekPositionMs);
            return true;
        }
        return nRenderFramePlayback(seekPositionMs);
    }

    /**
     * Pauses a running player and resumes a paused one.
     */
    @Implementation
    protected static boolean nPausePlayback() {
        Player running;
        synchronized (lock) {
            running = player;
        }
        return running != null && running.togglePause();
    }

    @Implementation
    protected static boolean nStopPlayback() {
        Player running = nStopPlaybackQuietly();
        if (running != null) {
            running.callback.onStop();
        }
        return running != null;
    }

    private static Player nStopPlaybackQuietly() {
        Player running;
        synchronized (lock) {
            running = player;
            player = null;
        }
        if (running != null) {
            running.finish();
        }
        return running;
    }

    private static final class Player extends Thread {
        private final int endMs;
        private final EncoderNativeSink.PlaybackCallback callback;
        private int positionMs;
        private boolean paused;
        private boolean finished;

        Player(int startMs, int endMs, EncoderNativeSink.PlaybackCallback callback) {
            super("recorder-player");
            this.positionMs = startMs;
            this.endMs = endMs;
            this.callback = callback;
        }

        synchronized void seek(int position) {
            positionMs = position;
            notifyAll();
        }

        synchronized boolean togglePause() {
            if (finished) {
                return false;
            }
            paused = !paused;
            notifyAll();
            if (paused) {
                callback.onPause();
            } else {
                callback.onStart();
            }
            return true;
        }

        void finish() {
            synchronized (this) {
                finished = true;
                notifyAll();
            }
            if (Thread.currentThread() != this) {
                try {
                    join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            callback.onStart();
            long first = firstTimeMs();
            try {
                synchronized (this) {
                    while (!finished && positionMs < endMs) {
                        if (paused) {
                            wait();
                            continue;
                        }
                        // the next buffered frame after the current position, or the range's end
                        long next = endMs;
                        for (Chunk chunk : range(positionMs, endMs)) {
                            if (chunk.timeMs - first > positionMs) {
                                next = chunk.timeMs - first;
                                break;
                            }
                        }
                        int from = positionMs;
                        long due = System.currentTimeMillis() + (next - from);
                        for (long left = next - from; left > 0 && !finished && !paused && positionMs == from; left = due - System.currentTimeMillis()) {
                            wait(left);
                        }
                        if (!finished && !paused && positionMs == from) {
                            positionMs = (int) Math.min(next, endMs);
                            callback.onProgress(positionMs);
                        }
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
            boolean ended;
            synchronized (lock) {
                ended = player == this;
                if (ended) {
                    player = null;
                }
            }
            if (ended) {
                callback.onStop();
            }
        }
    }
}

/*
 * Runs a MediaCodec encoder in asynchronous mode, taking its input from a Surface and sending its
 * output to a DataSink. The calls must come in this order: initialize, then getInputSurface for
 * the producer, then start. reset stops and releases the codec and clears all state, so initialize
 * can run again. The codec's callbacks hand each output buffer to the sink and pass format changes
 * on together with the format used to configure the encoder.
 */
package net.rallalor.appscopemedia;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import net.rallalor.util.Trace;

public class VideoEncoder {
    private static final String TAG = "VideoEncoder";

    /**
     * isInitialized marks a configured codec that has an input surface; isStarted is set only
     * after encoder.start succeeds.
     */
    private boolean isInitialized = false;
    private boolean isStarted = false;

    private CodecCallback codecCallback = new CodecCallback();
    private Surface inputSurface = null;
    private DataSink dataSink = null;
    private MediaCodec encoder = null;
    private MediaFormat inputMediaFormat = null;

    public interface DataSink {
        public int write(ByteBuffer data, MediaCodec.BufferInfo bufferInfo);
        public void formatChanged(MediaCodec codec, MediaFormat inputMediaFormat, MediaFormat outputMediaFormat);
    }

    public VideoEncoder() {
    }

    public boolean initialize(MediaFormat inputMediaFormat, DataSink dataSink) {
        Trace.d(TAG, "initialize: isInitialized = " + isInitialized);

        // When already initialized, the new format and sink are ignored and true is returned.
        if (!isInitialized) {
            this.inputMediaFormat = inputMediaFormat;
            this.dataSink = dataSink;
            try {
                String mime = inputMediaFormat.getString(android.media.MediaFormat.KEY_MIME);
                encoder = MediaCodec.createEncoderByType(mime);
                Trace.d(TAG, "createEncoderByType: encoder = " + encoder);
                // The callback has to be set before configure for the codec to run asynchronously,
                // and the input surface can only be created after configure and before start.
                encoder.setCallback(codecCallback);
                encoder.configure(inputMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                inputSurface = encoder.createInputSurface();
                Trace.d(TAG, "createEncoderByType: inputSurface = " + inputSurface);
                isInitialized = true;
            }
            catch (Exception ex) {
                Trace.d(TAG, "initialize exception: " + ex);
                // A codec that was created but could not be configured is freed here.
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                this.inputMediaFormat = null;
                this.dataSink = null;
                isInitialized = false;
            }
        }

        return isInitialized;
    }

    public Surface getInputSurface() { return inputSurface; }

    public boolean start() {
        // Without a successful initialize this returns false; a failing encoder.start is logged
        // and leaves isStarted as it was.
        if (isInitialized) {
            try {
                encoder.start();
                isStarted = true;
            }
            catch (Exception ex) {
                Trace.d(TAG, "start exception: " + ex);
            }
        }

        return isStarted;
    }

    public boolean reset() {
        boolean ret = false;
        Trace.d(TAG, "reset: isInitialized = " + isInitialized + ", isStarted = " + isStarted );
        if (isInitialized) {
            try {
                if (isStarted) {
                    try {
                        encoder.stop();
                    }
                    catch (Exception ex) {
                        // a codec in its error state throws here, and is released all the same
                    }
                }
                encoder.release();
                encoder = null;
                inputSurface = null;
                inputMediaFormat = null;
                dataSink = null;
                isInitialized = false;
                isStarted = false;
            }
            catch (Exception ex) {
                // If release throws, the flags stay set and reset returns false.
                Trace.d(TAG, "reset exception: " + ex);
            }
        }
        // True whenever the encoder ends up released, which includes calling reset on an encoder
        // that was never initialized.
        if (!isInitialized) {
            ret = true;
        }

        return ret;
    }

    private class CodecCallback extends MediaCodec.Callback {
        public CodecCallback() {}

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {}

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            if (index >= 0 && dataSink != null) {
                // The sink's return value is not checked. Each buffer is released without
                // rendering as soon as write returns, so the sink must copy any bytes it keeps.
                dataSink.write(codec.getOutputBuffer(index), info);
                codec.releaseOutputBuffer(index, false);
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            if (dataSink != null) {
                dataSink.formatChanged(codec, inputMediaFormat, format);
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {}
    }
}

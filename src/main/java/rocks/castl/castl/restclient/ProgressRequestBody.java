package rocks.castl.castl.restclient;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * A wrapper for a {@link RequestBody} which provides the progress of a write operation to a {@link ProgressListener}.
 */

public class ProgressRequestBody extends RequestBody {

    private final ProgressListener progressListener;
    private final RequestBody requestBody;
    public CountingSink countingSink;

    public ProgressRequestBody(RequestBody requestBody, ProgressListener progressListener) {
        this.requestBody = requestBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    /**
     * A return of -1 is OkHttp's marker for an unknown length.
     */
    @Override
    public long contentLength() {
        long l;
        try {
            l = requestBody.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
            return -1L;
        }
        return l;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSink countingBufferedSink;
        // A fresh CountingSink is created for every write. The byte count therefore restarts at
        // zero if OkHttp writes the body again.
        countingSink = new CountingSink(sink);
        countingBufferedSink = Okio.buffer(countingSink);

        // write the RequestBody.
        requestBody.writeTo(countingBufferedSink);

        // flush the buffer.
        countingBufferedSink.flush();

    }

    /**
     * A sink which is able to inform the progress of the write operation to a {@link ProgressListener}.
     */
    public final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0;

        public CountingSink(Sink sink) {
            super(sink);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            // Progress is reported only after the delegate has accepted the bytes, so it never
            // runs ahead of the actual write.
            super.write(source, byteCount);

            bytesWritten += byteCount;
            // Example: 262,144 bytes written of a 1,048,576-byte body gives 0.25. The listener is
            // called on whichever thread is writing the body.
            long length = contentLength();
            if (length > 0) {
                progressListener.onProgress((float) bytesWritten / length);
            }
        }
    }

    /**
     * Listens to the progress of an ongoing write operation.
     */
    public interface ProgressListener {
        /**
         * @param progress between 0.0 and 1.0
         */
        void onProgress(float progress);
    }

}

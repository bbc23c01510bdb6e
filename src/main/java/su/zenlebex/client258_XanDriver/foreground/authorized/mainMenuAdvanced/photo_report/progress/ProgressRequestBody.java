/*
 * Wraps another OkHttp RequestBody so that its upload reports progress. writeTo sends the wrapped
 * body's bytes through a CountingSink, which passes each chunk to the real sink and then calls the
 * ProgressListener with the running percentage. Length and media type come straight from the
 * wrapped body. A new CountingSink is made on every writeTo, so the byte count starts again if the
 * body is written a second time.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report.progress;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

public class ProgressRequestBody extends RequestBody {
    protected RequestBody body;
    protected ProgressRequestBody.ProgressListener listener;
    protected ProgressRequestBody.CountingSink countingSink;

    public ProgressRequestBody(RequestBody body, ProgressRequestBody.ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        // An IOException from the wrapped body is printed and turned into -1, the value OkHttp
        // uses for an unknown length.
        try {
            return body.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSink bufferedSink;
        countingSink = new ProgressRequestBody.CountingSink(sink);
        // Buffering over the counting sink and flushing at the end make sure every byte the
        // wrapped body writes has passed through CountingSink.write before writeTo returns.
        bufferedSink = Okio.buffer(countingSink);
        // write
        body.writeTo(bufferedSink);
        bufferedSink.flush();
    }

    protected final class CountingSink extends ForwardingSink {

        private long totalBytes = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            totalBytes += byteCount;

            // Percentage comes from bytes written so far over contentLength(). For example, 512 of 2048 bytes
            // gives 25. When contentLength() returns -1, the reported value is negative.
            listener.onProgress((int) (totalBytes * 100.0F / ProgressRequestBody.this.contentLength()));
        }
    }

    public interface ProgressListener {
        void onProgress(int percentage);
    }
}

package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report.progress;

import d.b0;
import d.v;

import e.c_2;
import e.d_2;
import e.g;
import e.l;
import e.r;

import java.io.IOException;

/**
 * Wraps another body and reports upload progress as a percentage to the listener while the wrapped
 * body writes.
 */
public class ProgressRequestBody extends b0 {
    protected b0 body;
    protected ProgressRequestBody.ProgressListener listener;
    protected ProgressRequestBody.CountingSink countingSink;

    public ProgressRequestBody(b0 body, ProgressRequestBody.ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public long a() {
        try {
            return body.a();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public v b() {
        return body.b();
    }

    @Override
    public void g(d_2 sink) throws IOException {
        d_2 bufferedSink;
        // A new counting sink is made for every write, so totalBytes starts again at zero if the
        // body is written a second time.
        countingSink = new ProgressRequestBody.CountingSink(sink);
        bufferedSink = l.a(countingSink);
        // write
        body.g(bufferedSink);
        bufferedSink.flush();
    }

    protected final class CountingSink extends g {

        private long totalBytes = 0;

        public CountingSink(r delegate) {
            super(delegate);
        }

        @Override
        public void c(c_2 source, long byteCount) throws IOException {
            super.c(source, byteCount);
            totalBytes += byteCount;

            // Percentage comes from bytes written so far over a(). For example, 512 of 2048 bytes
            // gives 25. When a() returns -1, the reported value is negative.
            listener.onProgress((int) (totalBytes * 100.0F / ProgressRequestBody.this.a()));
        }
    }

    public interface ProgressListener {
        void onProgress(int percentage);
    }
}

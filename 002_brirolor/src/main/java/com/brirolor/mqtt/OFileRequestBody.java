/*
 * OkHttp request body that streams a file from disk instead of loading it into memory; Keep stops
 * shrinking tools from removing or renaming it.
 */
package com.brirolor.mqtt;

import android.support.annotation.Keep;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

@Keep
public class OFileRequestBody extends RequestBody {
    private MediaType contentType;
    private long length;
    private File file;

    public OFileRequestBody(MediaType contentType,File file) {
        this.contentType = contentType;
        this.file=file;
        // The length is fixed here and writeTo sends exactly this many bytes, so the file must not
        // change size before the body is written.
        this.length=file.length();
    }

    @Override public MediaType contentType() {
        return contentType;
    }

    @Override public long contentLength() {
        return length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
            Source source = null;
            try {
                source = Okio.source(file);
                sink.write(source, length);
            } finally {
                // closeQuietly accepts the null left behind when opening the file fails.
                Util.closeQuietly(source);
            }
    }

    public static RequestBody create(final MediaType contentType, final File file) {
        if (file == null) throw new NullPointerException("content == null");
        return new OFileRequestBody(contentType,file);
    }
}

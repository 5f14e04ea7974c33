/*
 * Wraps the HttpOutputMessage that Spring gives a part converter, so the body stream becomes a
 * FileUploadCountingOutputStream for the file being written. Headers pass straight through. Each
 * getBody call creates a new counting stream and attaches the current listener, which fires
 * beforeUpload at that moment.
 */
package com.milador.musicplayalong.commons.api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpOutputMessage;

class MyHttpOutputMessage implements HttpOutputMessage {

    private HttpOutputMessage wrappedOutMessage;
    private FileUploadListener countingListener;
    private File file;
    private String target;
    MyHttpOutputMessage(HttpOutputMessage wrappable, File file, String target) {
        this.wrappedOutMessage = wrappable;
        this.file = file;
        this.target = target;
    }
    @Override
    public HttpHeaders getHeaders() {
        // Returns null when no wrapped message was given.
        return this.wrappedOutMessage != null?this.wrappedOutMessage.getHeaders():null;
    }

    /**
     * A listener change affects only streams created after it; a stream already returned keeps its
     * own reference.
     */
    void setOnRESTFileUploadListener(FileUploadListener l) {
        this.countingListener = l;
    }

    @Override
    public OutputStream getBody() throws IOException {
        FileUploadCountingOutputStream countingOutputStream = null;
        if (this.wrappedOutMessage != null) {
          OutputStream orgOut =   this.wrappedOutMessage.getBody();
          countingOutputStream = new  FileUploadCountingOutputStream( orgOut, file, target);
          countingOutputStream.setOnRESTFileUploadListener(this.countingListener);

        }
        // Returns null when there is no wrapped message to write to.
        return countingOutputStream;
    }
}

/*
 * Writes a Resource part through ResourceHttpMessageConverter but swaps the output message for a
 * MyHttpOutputMessage, so the written bytes are counted and reported to the upload listener.
 */
package com.milador.musicplayalong.commons.api;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.ResourceHttpMessageConverter;

class MyResourceMessageConverter extends ResourceHttpMessageConverter {
private MyHttpOutputMessage outMessage;
    private FileUploadListener countingListener;
    private String target;
    @Override
    protected void writeInternal(Resource resource, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {


    // resource.getFile() needs a file-backed resource and throws IOException otherwise; the last
    // message is kept so that finish can detach it.
    outMessage = new MyHttpOutputMessage(outputMessage, resource.getFile(), target);
    outMessage.setOnRESTFileUploadListener(this.countingListener);
        super.writeInternal(resource, outMessage);
    }
    void setUploadToTarget(String uploadToUrl) {
        target = uploadToUrl;
    }

    void setOnRESTFileUploadListener(FileUploadListener l) {
        this.countingListener = l;
    }

    /**
     * Clears the listener on both the last output message and this converter, so later writes
     * report nothing.
     */
    void finish() {
        if (outMessage != null) {
            this.outMessage.setOnRESTFileUploadListener(null);
        }
        this.countingListener = null;
    }
}

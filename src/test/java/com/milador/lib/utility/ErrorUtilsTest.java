package com.milador.lib.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.UnavailableTokenIdException;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * The rules that turn a failure into the error code whose message the local error table holds,
 * and the words of a server reply into that message.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorUtilsTest {

    @Test
    public void failuresGetTheCodeOfTheirCause() {
        assertEquals(10020003, code(new SocketTimeoutException("java.net.SocketTimeoutException: timeout")));
        assertEquals(10020002, code(new IOException("failed (Connection refused)")));
        assertEquals(10020005, code(new IOException("I/O error: failed to connect to /127.0.0.1")));
        assertEquals(10030003, code(new JSONException("No value for Data")));
        assertEquals(10000000, code(new IllegalStateException("something else")));
        // a reset connection wins over every other match
        assertEquals(10020004, code(new IOException("SocketTimeoutException recvfrom failed: ECONNRESET (Connection reset by peer)")));
        assertEquals(10040001, code(new UnavailableTokenIdException("token")));
    }

    @Test
    public void serverCodesAreKept() {
        MusicPlayAlongAPIException server = new MusicPlayAlongAPIException(20000016);
        assertSame(server, ErrorUtils.convertToApiException(server));
        assertEquals(20000016, server.getErrorCode());
    }

    @Test
    public void replyWordsFillTheMessage() throws Exception {
        assertEquals("Amy and Ben are friends",
                ErrorUtils.replaceErrorMessageWords("{0} and \u300aparam2\u300b are friends", Arrays.asList("Amy", "Ben")));
        // an amount or a path goes in as it is
        assertEquals("Pay $5 to C:\\gifts",
                ErrorUtils.replaceErrorMessageWords("Pay {0} to \u300aparam2\u300b", Arrays.asList("$5", "C:\\gifts")));
    }

    private static int code(Throwable t) {
        return ErrorUtils.convertToApiException(t).getErrorCode();
    }
}

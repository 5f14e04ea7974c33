/*
 * Decorates another SSLSocketFactory. The cipher-suite queries pass straight through, and each
 * createSocket overload takes the delegate's socket and runs it through enableModernTLS before
 * returning it. The delegate therefore decides everything except the enabled protocol list.
 */
package com.gartetor.http.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory so that every socket it makes has TLS 1.1 and 1.2 enabled where the
 * platform supports them (older Android devices leave them off by default).
 */
public class ModernTLSSocketFactory extends SSLSocketFactory {
    /**
     * Only these two are added; protocols that are already enabled stay on.
     */
    private static final String[] MODERN_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory delegate;

    @Inject
    public ModernTLSSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket s, and autoClose decides whether closing the TLS
        // socket also closes s.
        return enableModernTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableModernTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableModernTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableModernTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableModernTLS(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableModernTLS(Socket socket) {
        // A socket that is not an SSLSocket is returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
            // This is copied into an ArrayList because a list from Arrays.asList cannot grow. For
            // example, supported [TLSv1, TLSv1.1, TLSv1.2] and enabled [TLSv1] end up as [TLSv1,
            // TLSv1.1, TLSv1.2]. An unsupported protocol is never added, so setEnabledProtocols is
            // not given one.
            List<String> enabled = new ArrayList<>(Arrays.asList(ssl.getEnabledProtocols()));
            for (String protocol : MODERN_PROTOCOLS) {
                if (supported.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            ssl.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}

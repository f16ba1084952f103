/*
 * Parses canal.server.url into a socket address and turns any parse failure into
 * ServerUrlsFormatException.
 */
package com.fenrevex.etl.kafka.connect.canal.util;

import com.fenrevex.etl.kafka.connect.canal.ServerUrlsFormatException;

import java.net.InetSocketAddress;

public class SocketAddressConverter {

    /**
     * "127.0.0.1:11111" gives that address; blank text, a missing or a non-numeric port throw
     * ServerUrlsFormatException.
     */
    public static InetSocketAddress convertUrlToSocketAddress(String url) {
        try {
            // The text is split at the last colon. For "localhost" the index is -1, so
            // substring(0, -1) throws and the exception is wrapped below.
            int colon = url.lastIndexOf(':');
            return new InetSocketAddress(url.substring(0, colon).trim(), Integer.parseInt(url.substring(colon + 1).trim()));
        } catch (RuntimeException e) {
            throw new ServerUrlsFormatException("canal.server.url must be host:port, not \"" + url + "\"", e);
        }
    }
}

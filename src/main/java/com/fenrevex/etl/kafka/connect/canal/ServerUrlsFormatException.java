package com.fenrevex.etl.kafka.connect.canal;

/**
 * Thrown when canal.server.url is not of the form host:port.
 */
public class ServerUrlsFormatException extends RuntimeException {

    public ServerUrlsFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}

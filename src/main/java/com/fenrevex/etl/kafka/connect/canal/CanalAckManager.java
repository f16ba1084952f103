/*
 * Declares a public class with no fields, methods or constructors of its own.
 */
package com.fenrevex.etl.kafka.connect.canal;

public class CanalAckManager {
}

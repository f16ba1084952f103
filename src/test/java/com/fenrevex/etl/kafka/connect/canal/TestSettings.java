/*
 * Shared settings for the integration tests. They hold the database and Canal addresses; taskProps
 * builds a fresh connector config, and execute runs SQL in the test database.
 */
package com.fenrevex.etl.kafka.connect.canal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * The MariaDB and Canal server that .ci/run starts; system properties of the same names point
 * elsewhere.
 */
class TestSettings {
    static final String JDBC_URL = System.getProperty("jdbc.url", "jdbc:mysql://localhost:3306/canal_test");
    static final String CANAL_URL = System.getProperty("canal.server.url", "localhost:11111");

    /**
     * Returns a new mutable HashMap on each call, so a test may put and remove keys without
     * affecting other tests.
     */
    static Map<String, String> taskProps() {
        Map<String, String> props = new HashMap<>();
        props.put("canal.server.url", CANAL_URL);
        props.put("destination", System.getProperty("destination", "example"));
        props.put("topic.prefix", "canal_");
        props.put("jdbc.url", JDBC_URL);
        props.put("jdbc.user", "canal");
        props.put("jdbc.password", "canal");
        return props;
    }

    static void execute(String... statements) throws SQLException {
        // Runs the statements in order on one connection and stops at the first one that fails,
        // throwing its SQLException.
        try (Connection connection = DriverManager.getConnection(JDBC_URL, "canal", "canal");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }
}

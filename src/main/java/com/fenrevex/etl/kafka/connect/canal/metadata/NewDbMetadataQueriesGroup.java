package com.fenrevex.etl.kafka.connect.canal.metadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One NewDbMetadataQueries per database, all reading the source server that configure names.
 */
public class NewDbMetadataQueriesGroup {
    private static final NewDbMetadataQueriesGroup INSTANCE = new NewDbMetadataQueriesGroup();

    private final Map<String, NewDbMetadataQueries> queriesByDatabase = new ConcurrentHashMap<>();
    private volatile String jdbcUrl;
    private volatile String user;
    private volatile String password;

    public static NewDbMetadataQueriesGroup getInstance() {
        return INSTANCE;
    }

    /**
     * Points the group at a source server; definitions read from an earlier one are dropped.
     */
    public void configure(String jdbcUrl, String user, String password) {
        this.jdbcUrl = jdbcUrl;
        this.user = user;
        this.password = password;
        queriesByDatabase.clear();
    }

    public NewDbMetadataQueries get(String database) {
        return queriesByDatabase.computeIfAbsent(database, db -> new NewDbMetadataQueries(db, jdbcUrl, user, password));
    }
}

package com.fenrevex.etl.kafka.connect.canal.metadata;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.ast.statement.SQLColumnDefinition;
import com.alibaba.druid.sql.repository.SchemaObject;
import com.alibaba.druid.sql.repository.SchemaRepository;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The table definitions of one database, each read once with SHOW CREATE TABLE and then kept in
 * memory, where DDL from the binlog changes them.
 */
public class NewDbMetadataQueries {
    private static final Logger LOGGER = LoggerFactory.getLogger(NewDbMetadataQueries.class);

    private final String database;
    private final String jdbcUrl;
    private final String user;
    private final String password;
    private final SchemaRepository repository = new SchemaRepository(DbType.mysql);

    NewDbMetadataQueries(String database, String jdbcUrl, String user, String password) {
        this.database = database;
        this.jdbcUrl = jdbcUrl;
        this.user = user;
        this.password = password;
        repository.setDefaultSchema(database);
    }

    /**
     * Empty when the table can't be read or has no such column.
     */
    public synchronized Optional<SQLColumnDefinition> getColumnDefinition(String table, String column) {
        SchemaObject schemaObject = repository.findTable(table);
        if (schemaObject == null) {
            loadTable(table);
            schemaObject = repository.findTable(table);
        }
        return schemaObject == null ? Optional.empty() : Optional.ofNullable(schemaObject.findColumn(column));
    }

    /**
     * Applies a DDL statement, such as an ALTER TABLE from the binlog, to the in-memory definitions.
     */
    public synchronized void applyDdl(String sql) {
        repository.console(sql);
    }

    private void loadTable(String table) {
        try (Connection connection = DriverManager.getConnection(jdbcUrl, user, password);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SHOW CREATE TABLE " + quote(database) + "." + quote(table))) {
            if (resultSet.next()) {
                repository.console(resultSet.getString(2));
            }
        } catch (SQLException e) {
            LOGGER.warn("Reading the definition of " + database + "." + table + " failed.", e);
        }
    }

    private static String quote(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }
}

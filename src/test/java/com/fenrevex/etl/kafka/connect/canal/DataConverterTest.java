/*
 * Tests DataConverter.convertSourceRecord on Canal entries built in memory, with column defaults
 * read from the conv_t table that createTable makes in the live database. One test converts an
 * insert holding every JDBC type the table uses and checks the values, the defaults and the added
 * binlog fields. The other test checks that the schema is cached per table until an ALTER arrives.
 */
package com.fenrevex.etl.kafka.connect.canal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.alibaba.otter.canal.protocol.CanalEntry.Column;
import com.alibaba.otter.canal.protocol.CanalEntry.Entry;
import com.alibaba.otter.canal.protocol.CanalEntry.EntryType;
import com.alibaba.otter.canal.protocol.CanalEntry.EventType;
import com.alibaba.otter.canal.protocol.CanalEntry.Header;
import com.alibaba.otter.canal.protocol.CanalEntry.RowChange;
import com.alibaba.otter.canal.protocol.CanalEntry.RowData;
import com.fenrevex.etl.kafka.connect.canal.metadata.NewDbMetadataQueriesGroup;

import java.sql.Types;
import java.util.List;

import org.apache.kafka.connect.data.Struct;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataConverterTest {

    @BeforeClass
    public static void createTable() throws Exception {
        TestSettings.execute("DROP TABLE IF EXISTS conv_t",
            "CREATE TABLE conv_t (id int PRIMARY KEY, name varchar(20) DEFAULT 'old', qty int, amount decimal(10,2),"
                + " d date, t time, dt datetime, body text,"
                + " note varchar(20), memo mediumtext, flag boolean DEFAULT 1)");
    }

    @Before
    public void readDefinitionsAnew() {
        // configure clears the per-database definitions, so name defaults to 'old' again even
        // after the other test has applied its ALTER in memory.
        NewDbMetadataQueriesGroup.getInstance().configure(TestSettings.JDBC_URL, "canal", "canal");
    }

    private static Column column(String name, int sqlType, String value) {
        // isNull is set from an empty value, so qty and note carry SQL NULL and convert to null.
        return Column.newBuilder().setName(name).setSqlType(sqlType).setValue(value).setIsNull(value.isEmpty()).build();
    }

    private static Entry entry(EventType eventType, RowChange.Builder rowChange) {
        // canal_test is the database of the default JDBC_URL, where conv_t's column defaults are
        // read.
        Header header = Header.newBuilder().setSchemaName("canal_test").setTableName("conv_t").setEventType(eventType)
            .setExecuteTime(1700000000000L).setLogfileName("mysql-bin.000001").setLogfileOffset(4321L).build();
        return Entry.newBuilder().setEntryType(EntryType.ROWDATA).setHeader(header)
            .setStoreValue(rowChange.setEventType(eventType).build().toByteString()).build();
    }

    private static Entry insert() {
        RowData row = RowData.newBuilder()
            .addAfterColumns(column("id", Types.INTEGER, "5"))
            .addAfterColumns(column("name", Types.VARCHAR, "ann"))
            .addAfterColumns(column("qty", Types.INTEGER, ""))
            .addAfterColumns(column("amount", Types.DECIMAL, "12.50"))
            .addAfterColumns(column("d", Types.DATE, "2024-01-02"))
            .addAfterColumns(column("t", Types.TIME, "13:14:15"))
            .addAfterColumns(column("dt", Types.TIMESTAMP, "2024-01-02 03:04:05"))
            .addAfterColumns(column("body", Types.CLOB, "text"))
            .addAfterColumns(column("note", Types.VARCHAR, ""))
            .addAfterColumns(column("memo", Types.LONGVARCHAR, "long"))
            .addAfterColumns(column("flag", Types.BOOLEAN, "1")).build();
        return entry(EventType.INSERT, RowChange.newBuilder().addRowDatas(row));
    }

    @Test
    public void convertsEachJdbcTypeWithTheBinlogFieldsAndTableDefaults() throws Exception {
        List<Struct> structs = DataConverter.convertSourceRecord(insert());
        assertEquals(1, structs.size());
        Struct struct = structs.get(0);
        assertEquals(5L, struct.get("id"));
        assertEquals("ann", struct.get("name"));
        assertNull(struct.get("qty"));
        // The row's value does not replace the schema default, which comes from the table
        // definition.
        assertEquals("old", struct.schema().field("name").schema().defaultValue());
        // decimal(10,2) converts to a Double, so 12.50 gives 12.5.
        assertEquals(12.5, struct.get("amount"));
        // 1704153600000 ms is 2024-01-02 00:00 UTC, and 47655000 ms is 13:14:15 after midnight UTC
        // (47655 s). DATE and TIME are therefore expected in UTC.
        assertEquals(new java.util.Date(1704153600000L), struct.get("d"));
        assertEquals(new java.util.Date(47655000L), struct.get("t"));
        // Timestamp.valueOf reads wall-clock time in the JVM's zone, so DATETIME is expected
        // unshifted, unlike DATE and TIME.
        assertEquals(java.sql.Timestamp.valueOf("2024-01-02 03:04:05"), struct.get("dt"));
        assertEquals("text", struct.get("body"));
        assertNull(struct.get("note"));
        assertEquals("long", struct.get("memo"));
        assertEquals(true, struct.get("flag"));
        // boolean DEFAULT 1 is expected as the Boolean default true, not as the number 1.
        assertEquals(true, struct.schema().field("flag").schema().defaultValue());
        // The generated-at field is the header's execute time, 1700000000000 ms.
        assertEquals(new java.sql.Timestamp(1700000000000L), struct.get(DataConverter.DATA_WAREHOUSE_BINLOG_GENERATED_AT));
        assertEquals("INSERT", struct.get(DataConverter.DATA_WAREHOUSE_BINLOG_TYPE));
        assertEquals("mysql-bin.000001", struct.get(DataConverter.DATA_WAREHOUSE_BINLOG_FILE_NAME));
        assertEquals(4321L, struct.get(DataConverter.DATA_WAREHOUSE_BINLOG_FILE_OFFSET));
        assertEquals(false, struct.get(DataConverter.DATA_WAREHOUSE_IS_BULK_SYNCED));
    }

    @Test
    public void reusesTheCachedSchemaUntilAnAlterChangesADefault() {
        Struct first = DataConverter.convertSourceRecord(insert()).get(0);
        // With no DDL in between, a second insert reuses the very same Schema instance.
        assertSame(first.schema(), DataConverter.convertSourceRecord(insert()).get(0).schema());

        Entry alter = entry(EventType.ALTER, RowChange.newBuilder().setIsDdl(true)
            .setSql("ALTER TABLE conv_t ALTER COLUMN name SET DEFAULT 'new'"));
        // A DDL entry converts to no Structs, yet the next insert's default shows that the DDL was
        // applied.
        assertEquals(0, DataConverter.convertSourceRecord(alter).size());

        Struct later = DataConverter.convertSourceRecord(insert()).get(0);
        // A new instance replaces the cached one and carries the default 'new'.
        assertNotSame(first.schema(), later.schema());
        assertEquals("new", later.schema().field("name").schema().defaultValue());
    }
}

/*
 * Integration tests of CanalSourceTask against a live Canal server and database, where SQL run
 * through TestSettings reaches the task as binlog row changes. written and pollFor imitate the
 * Kafka Connect worker by reporting records written between polls. With that, the tests check
 * filtering, topics, offsets, acks, column defaults after ALTER, and start failures.
 */
package com.fenrevex.etl.kafka.connect.canal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.otter.canal.protocol.exception.CanalClientException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.Test;

/**
 * Runs the task as Kafka Connect does, against the Canal server and MariaDB that .ci/run starts.
 */
public class CanalSourceTaskTest {

    /**
     * Reports every record written. The metadata argument is null because no broker sends them.
     */
    private static void written(CanalSourceTask task, List<SourceRecord> records) {
        for (SourceRecord record : records) {
            task.commitRecord(record, null);
        }
    }

    /**
     * Reports each poll's records written before the next poll, as Kafka does; the last poll's
     * records stay unwritten.
     */
    private static List<SourceRecord> pollFor(CanalSourceTask task, int count) throws Exception {
        List<SourceRecord> records = new ArrayList<>();
        List<SourceRecord> polled = Collections.emptyList();
        // Gives up after 30 seconds, so missing events fail the size assertion instead of hanging.
        long deadline = System.currentTimeMillis() + 30_000;
        while (records.size() < count && System.currentTimeMillis() < deadline) {
            written(task, polled);
            polled = task.poll();
            // A null poll means nothing arrived and counts as an empty batch.
            polled = polled == null ? Collections.emptyList() : polled;
            records.addAll(polled);
        }
        return records;
    }

    @Test
    public void pollsFilteredRowChangesAcksThemAndFollowsAlter() throws Exception {
        TestSettings.execute("DROP TABLE IF EXISTS task_rows", "DROP TABLE IF EXISTS task_other",
            "CREATE TABLE task_rows (id int PRIMARY KEY, name varchar(20) DEFAULT 'old')",
            "CREATE TABLE task_other (id int PRIMARY KEY)");
        Map<String, String> props = TestSettings.taskProps();
        props.put("table.whitelist", "task_rows");
        CanalSourceTask task = new CanalSourceTask();
        task.start(props);
        try {
            List<SourceRecord> left;
            // Loops until poll returns null, so only events of the statements below are counted.
            while ((left = task.poll()) != null) {
                written(task, left); // skips what an earlier run left unacked
            }
            // The task_other insert is in the binlog too, but the whitelist drops it, leaving
            // three task_rows events.
            TestSettings.execute("INSERT INTO task_other VALUES (1)", "INSERT INTO task_rows (id) VALUES (1)",
                "UPDATE task_rows SET name = 'ann' WHERE id = 1", "DELETE FROM task_rows WHERE id = 1");
            List<SourceRecord> records = pollFor(task, 3);
            assertEquals(3, records.size());
            String[] types = {"INSERT", "UPDATE", "DELETE"};
            // The insert omits name, so its row holds the default 'old'. The delete carries the
            // row as it was, with 'ann'.
            String[] names = {"old", "ann", "ann"};
            for (int i = 0; i < 3; i++) {
                SourceRecord record = records.get(i);
                Struct value = (Struct) record.value();
                assertEquals("canal_task_rows", record.topic());
                assertEquals(Collections.singletonMap("table", "task_rows"), record.sourcePartition());
                assertEquals(types[i], value.get(DataConverter.DATA_WAREHOUSE_BINLOG_TYPE));
                assertEquals(1L, value.get("id"));
                assertEquals(names[i], value.get("name"));
                assertEquals("old", value.schema().field("name").schema().defaultValue());
            }
            // The third record's offset holds the batch id that the task keeps pending until the
            // batch is acked.
            long lastBatchId = (Long) records.get(2).sourceOffset().get("batchId");
            assertEquals(lastBatchId, task.getLastBatchId());
            // Polling before the records are reported written returns nothing and leaves the batch
            // unacked.
            assertNull(task.poll());
            assertEquals("no ack before Kafka wrote the batch", lastBatchId, task.getLastBatchId());
            written(task, records);
            assertNull(task.poll());
            // Once every record is reported written, the next poll acks the batch, and -1 then
            // marks that no batch is pending.
            assertEquals(-1, task.getLastBatchId());

            // The ALTER arrives through the binlog, so the next record's default must change
            // without restarting the task.
            TestSettings.execute("ALTER TABLE task_rows ALTER COLUMN name SET DEFAULT 'new'",
                "INSERT INTO task_rows (id) VALUES (2)");
            List<SourceRecord> afterAlter = pollFor(task, 1);
            written(task, afterAlter);
            Struct later = (Struct) afterAlter.get(0).value();
            assertEquals(2L, later.get("id"));
            assertEquals("new", later.schema().field("name").schema().defaultValue());
        } finally {
            task.stop();
        }
        assertThrows("stop disconnected", RuntimeException.class, task::poll);
    }

    @Test
    public void startFailsOnABadUrlARefusedConnectAndBothTableLists() {
        Map<String, String> props = TestSettings.taskProps();
        props.put("canal.server.url", "localhost");
        // With no port the url can't be parsed, because lastIndexOf finds no colon.
        assertThrows(ServerUrlsFormatException.class, () -> new CanalSourceTask().start(props));

        props.put("canal.server.url", "localhost:1");
        // Nothing is expected to listen on port 1, so the connect itself fails.
        assertThrows(CanalClientException.class, () -> new CanalSourceTask().start(props));

        props.put("canal.server.url", TestSettings.CANAL_URL);
        props.put("table.whitelist", "a");
        props.put("table.blacklist", "b");
        CanalSourceTask task = new CanalSourceTask();
        try {
            // The url and destination are valid here, so only naming both table lists makes start
            // fail. stop still runs in finally.
            assertThrows(ConnectException.class, () -> task.start(props));
        } finally {
            task.stop();
        }
    }
}

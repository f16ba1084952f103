/*
 * Runs a Kafka Connect source task over a canal connector that start opens and stop closes. The
 * start method must run first: it configures the shared metadata query group, connects, subscribes
 * and loads the table filter sets. Each poll call fetches one batch, keeps only row entries that
 * pass the filters, converts them to structs and emits one record per struct. The batch id and the
 * unwritten-record counter are shared with commitRecord, and together they hold back the next
 * fetch until Kafka has written the previous batch.
 */
package com.fenrevex.etl.kafka.connect.canal;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.client.CanalConnectors;
import com.alibaba.otter.canal.protocol.CanalEntry;
import com.alibaba.otter.canal.protocol.Message;
import com.alibaba.otter.canal.protocol.exception.CanalClientException;
import com.fenrevex.etl.kafka.connect.canal.metadata.NewDbMetadataQueriesGroup;
import com.fenrevex.etl.kafka.connect.canal.util.SocketAddressConverter;
import com.fenrevex.etl.kafka.connect.canal.util.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.utils.SystemTime;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulls batches from canal and turns row entries into records. Each batch is acknowledged on a
 * later poll, once Kafka has written all its records.
 */
public class CanalSourceTask extends SourceTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(CanalSourceTask.class);
    private CanalConnector canalConnector = null;
    private Time time = null;
    private CanalSourceTaskConfig canalSourceTaskConfig = null;
    /**
     * -1 means no batch is waiting for an ack; any other value is the canal id of the batch last
     * returned by poll.
     */
    private long lastBatchId = -1;
    /**
     * Records of the last batch that Kafka has not yet written; commitRecord counts them down.
     */
    private final AtomicInteger unwrittenRecords = new AtomicInteger();
    Set<String> whitelistSet = null;
    Set<String> blacklistSet = null;

    public CanalSourceTask() {
      time = new SystemTime();
    }

    public long getLastBatchId() {
      return lastBatchId;
    }

    public void setLastBatchId(long lastBatchId) {
      this.lastBatchId = lastBatchId;
    }

  @Override
  public String version() {
    return Version.getVersion();
  }

    @Override
    public void start(Map<String, String> map) {
      // 配置化，任务配置
      canalSourceTaskConfig = new CanalSourceTaskConfig(map);
      // The shared metadata query group is set up from the JDBC settings before any canal
      // connection exists.
      NewDbMetadataQueriesGroup.getInstance().configure(canalSourceTaskConfig.getString("jdbc.url"),
          canalSourceTaskConfig.getString("jdbc.user"), canalSourceTaskConfig.getPassword("jdbc.password").value());

      // A non-blank ZooKeeper list picks a cluster connector; otherwise the single
      // canal.server.url is used.
      if(StringUtils.isNotBlank(canalSourceTaskConfig.getString("zookeeper.servers"))) {
        canalConnector = CanalConnectors.newClusterConnector(
            canalSourceTaskConfig.getString("zookeeper.servers"),
            canalSourceTaskConfig.getString("destination"),
            "", "");
      } else {
        try {
          canalConnector = CanalConnectors.newSingleConnector(
              SocketAddressConverter.convertUrlToSocketAddress(canalSourceTaskConfig.getString("canal.server.url")),
              canalSourceTaskConfig.getString("destination"),
              "", "");
        } catch (ServerUrlsFormatException e) {
          LOGGER.error("CanalConnectors.newSingleConnector failed. ", e);
          throw e;
        }
      }

      // 链接
      try {// 注意异常处理
        // If connect or subscribe fails, the connector is disconnected before the exception is
        // rethrown, so start leaves no open connection behind.
        canalConnector.connect();
        // 订阅
        canalConnector.subscribe();
      } catch (CanalClientException e) {
        LOGGER.error("canal connect 发送异常。捕获disconnect掉" , e);
        canalConnector.disconnect();
        throw e;
      }


      List<String> whitelist = canalSourceTaskConfig.getList(
          "table.whitelist");
      // An empty list becomes null, which turns that filter off in poll.
      whitelistSet = whitelist.isEmpty() ? null : new HashSet<>(whitelist);

      List<String> blacklist = canalSourceTaskConfig.getList(
          "table.blacklist");
      blacklistSet = blacklist.isEmpty() ? null : new HashSet<>(blacklist);

      // Setting both lists fails the start, after disconnecting.
      if (whitelistSet != null && blacklistSet != null) {
        canalConnector.disconnect();
        throw new ConnectException("table.whitelist and table.blacklist are exclusive.");
      }
    }

    private String convertTopicName(String tableName) {
      // The prefix is joined directly to the table name, so prefix "cdc." and table "orders" give
      // topic "cdc.orders".
      String prefix = canalSourceTaskConfig.getString("topic.prefix");
      return prefix + tableName;
    }

  @Override
  public synchronized List<SourceRecord> poll() throws InterruptedException {
    LOGGER.trace("polling");

    // Ack上一个批次id
    if(getLastBatchId() != -1) {
      // No ack and no new batch until Kafka has written every record of the last one.
      if (unwrittenRecords.get() > 0) {
        // Returning null after a short 10 ms sleep lets the framework call poll again without
        // blocking its thread for long.
        time.sleep(10);
        return null;
      }
      // On failure every unacked batch is rolled back, so canal sends it again under a new id and
      // later acks stay in batch order.
      try {
        canalConnector.ack(getLastBatchId());
      } catch (Exception exception) {
        LOGGER.warn(String.format("Ack fail, batch id is %d. ", getLastBatchId()));
        canalConnector.rollback();
      }
      // The id is cleared after either ack or rollback, so the same batch is never acked twice.
      setLastBatchId(-1);
    }

    /* 如果需要设置一批的 entry 条数 */
    Message message = canalConnector.getWithoutAck(500);

    long batchId = message.getId();
    int size = message.getEntries().size();
    // An id of -1 or an empty entry list means there is no data, so poll backs off for one second.
    if (batchId == -1 || size == 0) {
      time.sleep(1000);
      return null;
    } else {
      List<SourceRecord> sourceRecordList = new ArrayList<>();

      for (CanalEntry.Entry entry : message.getEntries()) {
        if (entry.getEntryType() == CanalEntry.EntryType.ROWDATA) {
          /* 黑白名单*/
          if ((whitelistSet != null && whitelistSet.size() > 0 && !whitelistSet.contains(entry.getHeader().getTableName())) // 防止白名单为空，全部丢弃
              || (blacklistSet != null && blacklistSet.size() > 0 && blacklistSet.contains(entry.getHeader().getTableName()))) // 防止黑名单为空全部丢弃
          {
            continue;
          }
          // One entry can yield several structs, and each struct becomes its own record.
          List<Struct> structList = DataConverter.convertSourceRecord(entry);
          for (Struct struct : structList) {
            /*
             * sourcePartition 按表标记
             * sourceOffset 记录批次 id
             */
            Map<String, String> partition = Collections.singletonMap("table", entry.getHeader().getTableName());
            // Every record of a batch carries the same batchId offset, while the partition is
            // keyed by table.
            Map<String, Long> offset = Collections.singletonMap("batchId", batchId);

            SourceRecord sourceRecord = new SourceRecord(partition, offset, convertTopicName(entry.getHeader().getTableName()), struct.schema(), struct);
            LOGGER.info("Ready to send========》：" + sourceRecord.toString());
            // A five-field schema is only logged as a warning; the record is still sent.
            if (struct.schema().fields().size() == 5) {
              LOGGER.warn("当前记录的schema不合法。请检查binlog 记录：" + sourceRecord.toString());
            }
            sourceRecordList.add(sourceRecord);
          }
        }
      }
      // 更新 lastBatchId
      unwrittenRecords.set(sourceRecordList.size());
      setLastBatchId(batchId);
      return sourceRecordList;
    }
  }

  @Override
  public void commitRecord(SourceRecord record, RecordMetadata metadata) {
    // This runs outside the synchronized poll, which is why the counter is atomic; when it reaches
    // zero, the next poll acks the batch.
    unwrittenRecords.decrementAndGet();
  }

    @Override
    public void stop() {
      // A failed disconnect is only logged, so stop never throws CanalClientException.
      try {
        canalConnector.disconnect();
      } catch (CanalClientException exception)
      {
        LOGGER.warn("Canal connector disconnect throw a exception.", exception);
      }
    }
}

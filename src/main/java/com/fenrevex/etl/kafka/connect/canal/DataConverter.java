/*
 * Turns Canal binlog entries into Kafka Connect Structs, one per changed row, and keeps the
 * in-memory table metadata in step with ALTER statements. For each row, convertSchema builds a
 * struct schema from five fixed binlog fields plus one field per column. Each column field is
 * chosen from the column's JDBC type and takes any literal DEFAULT found in the parsed table
 * metadata. The schema is then matched against a static cache keyed by table name. convertStruct
 * fills that schema from the row's after-image, or from its before-image when the after-image is
 * empty, converting each text value to the field's Connect type, and then stamps the binlog time,
 * file, offset and event type. Most single-column problems are logged, and the value becomes null
 * or the field is left out rather than failing the row.
 */
package com.fenrevex.etl.kafka.connect.canal;

import com.alibaba.druid.sql.ast.expr.SQLBinaryExpr;
import com.alibaba.druid.sql.ast.expr.SQLBooleanExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLDateExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLTimestampExpr;
import com.alibaba.druid.sql.ast.statement.SQLColumnDefinition;
import com.alibaba.otter.canal.protocol.CanalEntry.Column;
import com.alibaba.otter.canal.protocol.CanalEntry.Entry;
import com.alibaba.otter.canal.protocol.CanalEntry.EntryType;
import com.alibaba.otter.canal.protocol.CanalEntry.EventType;
import com.alibaba.otter.canal.protocol.CanalEntry.Header;
import com.alibaba.otter.canal.protocol.CanalEntry.RowChange;
import com.alibaba.otter.canal.protocol.CanalEntry.RowData;
import com.fenrevex.etl.kafka.connect.canal.metadata.NewDbMetadataQueriesGroup;

import java.sql.Time;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataConverter {

    /**
     * Messages are logged under the CanalSourceTask logger name, not under this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CanalSourceTask.class);

    /**
     * Holds the last schema built for each table, keyed by schema name, which convertSchema sets
     * to the table name alone with no database. registerInCache reads and replaces entries, so
     * rows of an unchanged table get the same Schema instance.
     */
    private static Map<String, Schema> cacheSchemas = new HashMap<>();

    /**
     * Names of the five binlog fields that appendDataWarehouseSchema adds to every schema and
     * appendDataWarehouseFields fills. A table column with one of these names is rejected by
     * SchemaBuilder as a duplicate, logged by convertSchema, and left out of the schema.
     */
    public static final String DATA_WAREHOUSE_BINLOG_GENERATED_AT = "binlog_generated_at";

    public static final String DATA_WAREHOUSE_BINLOG_TYPE = "binlog_type";

    public static final String DATA_WAREHOUSE_BINLOG_FILE_NAME = "binlog_file_name";

    public static final String DATA_WAREHOUSE_BINLOG_FILE_OFFSET = "binlog_file_offset";

    public static final String DATA_WAREHOUSE_IS_BULK_SYNCED = "is_bulk_synced";

    /**
     * Returns an empty list for any entry that is not ROWDATA, such as transaction begin and end
     * markers, and for DDL or QUERY row changes.
     */
    public static List<Struct> convertSourceRecord(Entry entry) {

        List<Struct> list = new ArrayList<>();

        if (entry.getEntryType() == EntryType.ROWDATA) {
            RowChange rowChange = null;
            try {
                // A store value that cannot be parsed is logged and rethrown unchecked, so the
                // failure propagates to the caller instead of the entry being skipped.
                rowChange = RowChange.parseFrom(entry.getStoreValue());
            } catch (Exception e) {
                LOGGER.warn("Parse row data event has an error , data:" + entry.toString(), e);
                throw new RuntimeException("Parse event has an error , data:" + entry.toString(), e);
            }
            EventType eventType = rowChange.getEventType();
            LOGGER.info("CanalEntry.EventType=[" + eventType.toString() + "]");
            // 行内有修改 且非ddl变更以及sql不为QUERY
            if (eventType != EventType.QUERY && !rowChange.getIsDdl()) {
                // Each row gets its own schema build and cache lookup, so rows in one change are
                // converted independently.
                for (RowData rowData : rowChange.getRowDatasList()) {
                    if (rowData != null) {
                        Struct struct = convertStruct(rowData, entry.getHeader());
                        list.add(struct);
                    }
                }
            } else {// 行内没有修改 当前有数据结构变更 或者变更语句
                // Only ALTER is applied to the metadata of the entry's database, and the SQL text
                // is passed unchanged. Other DDL and QUERY events do nothing here and return no
                // records.
                if (eventType == EventType.ALTER) {
                    LOGGER.info("当前sql 为更新表的元数据信息，同步内存表结构");
                    NewDbMetadataQueriesGroup.getInstance().get(entry.getHeader().getSchemaName()).applyDdl(rowChange.getSql());
                }
            }
        }
        return list;
    }

    /**
     * Fields come out in a fixed order: the five binlog fields first, then the columns in binlog
     * order. A column whose field cannot be built is logged and omitted, and appendFieldValue
     * later drops its values with a not-found-in-schema warning.
     */
    public static Schema convertSchema(RowData rowData, Header header) {
        final SchemaBuilder builder = SchemaBuilder.struct().name(header.getTableName());
        // 添加默认字段
        appendDataWarehouseSchema(builder);
        // afterColumnsList 为空时使用 beforeColumnsList
        List<Column> columns = rowData.getAfterColumnsList().size() > 0 ? rowData.getAfterColumnsList() : rowData.getBeforeColumnsList();
        for (Column column : columns) {
            try {
                appendFieldSchema(column, builder, header);
            } catch (Exception e) {
                LOGGER.error("database=【" + header.getSchemaName() + "】，table=【" + header.getTableName() + "】，column=【" + column.getName() + "】模式异常：", e);
            }
        }
        // The freshly built schema is handed to the cache, which may return an earlier equal
        // instance instead.
        return registerInCache(builder.build());
    }

    /**
     * 添加默认字段
     *
     * @param builder
     */
    private static void appendDataWarehouseSchema(SchemaBuilder builder) {
        // 业务表binlog变更时间
        builder.field(DATA_WAREHOUSE_BINLOG_GENERATED_AT, Timestamp.builder().optional().defaultValue(null));
        // 业务库操作类型
        builder.field(DATA_WAREHOUSE_BINLOG_TYPE, SchemaBuilder.string().defaultValue(""));
        // 数据来源binlog 名称
        builder.field(DATA_WAREHOUSE_BINLOG_FILE_NAME, SchemaBuilder.string().defaultValue(""));
        // 数据来源 binlog 偏移量
        builder.field(DATA_WAREHOUSE_BINLOG_FILE_OFFSET, SchemaBuilder.int64().defaultValue(-1L));
        // 是否全量导入到数仓
        builder.field(DATA_WAREHOUSE_IS_BULK_SYNCED, SchemaBuilder.bool().defaultValue(true));
    }

    /**
     * The schema must contain the five binlog fields, because they are put unconditionally and
     * Struct.put throws for an unknown field. Column values with no matching field are only logged
     * and skipped.
     */
    public static Struct convertStruct(Schema schema, RowData rowData, Header header) {
        Struct struct = new Struct(schema);
        // afterColumnsList 为空时使用 beforeColumnsList
        List<Column> columns = rowData.getAfterColumnsList().size() > 0 ? rowData.getAfterColumnsList() : rowData.getBeforeColumnsList();
        for (Column column : columns) {
            appendFieldValue(struct, column, header.getTableName());
        }
        // 追加默认字段
        appendDataWarehouseFields(struct, rowData, header);
        return struct;
    }

    /**
     * Used by convertSourceRecord: builds or reuses the schema for this row, then fills it.
     */
    public static Struct convertStruct(RowData rowData, Header header) {
        return convertStruct(convertSchema(rowData, header), rowData, header);
    }

    public static void appendDataWarehouseFields(Struct struct, RowData rowData, Header header) {
        // getExecuteTime is taken as epoch milliseconds, the unit java.sql.Timestamp(long)
        // expects.
        struct.put(DATA_WAREHOUSE_BINLOG_GENERATED_AT, new java.sql.Timestamp(header.getExecuteTime()));
        struct.put(DATA_WAREHOUSE_BINLOG_FILE_NAME, header.getLogfileName());
        struct.put(DATA_WAREHOUSE_BINLOG_FILE_OFFSET, header.getLogfileOffset());
        // Stores the event type's enum name, such as INSERT, UPDATE or DELETE, as text.
        struct.put(DATA_WAREHOUSE_BINLOG_TYPE, header.getEventType().name());
        // 此类数据来源于实时同步
        struct.put(DATA_WAREHOUSE_IS_BULK_SYNCED, false);
    }

    /**
     * Converts one column's binlog text to the Java type its Connect field needs and puts it in
     * the struct. Columns with no name, no matching field, or a field without a schema are logged
     * and skipped, leaving the field unset.
     */
    private static void appendFieldValue(Struct struct, Column column, String tableName) {
        String cvalue = column.getValue();
        Object colValue = null;
        if (column.getName() == null) {
            LOGGER.warn("Column name is null. But why?");
        } else if (struct.schema().field(column.getName()) == null) {
            LOGGER.warn(String.format("Column \"%s\" is not found in schema. ", column.getName()));
        } else if (struct.schema().field(column.getName()).schema() == null) {
            LOGGER.warn(String.format("Schema of column \"%s\" is null. ", column.getName()));
        } else {
            try {
                // The switch is on the Connect type, not the SQL type. Connect's logical Date and
                // Time are INT32 and Timestamp is INT64, which is why date and time parsing sits
                // under the integer cases and is then chosen by the column's JDBC type.
                switch (struct.schema().field(column.getName()).schema().type()) {
                    case INT8:
                    case INT16:
                    case INT32:
                    case INT64:
                        // Empty, blank or NULL text and MySQL's zero datetime all give null before
                        // any parsing, so they never reach the parsers below.
                        if (cvalue == null || "NULL".equalsIgnoreCase(cvalue) || "0000-00-00 00:00:00".equals(cvalue) || cvalue.trim().length() == 0) {
                            colValue = null;
                        } else {
                            switch (column.getSqlType()) {
                                case Types.DATE: {
                                    // Connect's Date and Time types take UTC midnight and UTC time
                                    // of day.
                                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                                    // Parsing in UTC puts the instant at midnight UTC, which
                                    // Connect's Date logical type requires; it rejects values that
                                    // are not a whole UTC day.
                                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date date = null;
                                    try {
                                        date = df.parse(cvalue);
                                        colValue = new java.sql.Date(date.getTime());
                                    } catch (ParseException e) {
                                        LOGGER.warn("Timestamp format fail. " + e.getMessage() + ", tableName: " + tableName + ", columnName: " + column.getName());
                                        colValue = null;
                                    }
                                }
                                break;
                                case Types.TIME: {
                                    DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
                                    // A bare time parsed in UTC gives milliseconds since midnight
                                    // of the epoch day, the form Connect's Time expects. For
                                    // example, 01:30:00 becomes 5400000.
                                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date date = null;
                                    try {
                                        date = df.parse(cvalue);
                                    } catch (ParseException e) {
                                        LOGGER.warn("Timestamp format fail. " + e.getMessage() + ", tableName: " + tableName + ", columnName: " + column.getName());
                                    }
                                    // A failed parse leaves date null, so the field is set to null
                                    // rather than failing the row.
                                    colValue = date == null ? null : new Time(date.getTime());
                                }
                                break;
                                case Types.TIMESTAMP: {
                                    // No time zone is set here, so the text is read in the JVM's
                                    // default zone, unlike DATE and TIME, which use UTC. The same
                                    // text gives different instants on hosts in different zones.
                                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = null;
                                    try {
                                        date = df.parse(cvalue);
                                    } catch (ParseException e) {
                                        LOGGER.warn("Timestamp format fail. " + e.getMessage() + ", tableName: " + tableName + ", columnName: " + column.getName());
                                    }
                                    colValue = date == null ? null : new java.sql.Timestamp(date.getTime());
                                }
                                break;
                                default:
                                    // Plain integer text is parsed here. Non-numeric text and
                                    // values outside the long range, such as 18446744073709551615,
                                    // throw NumberFormatException and are logged and become null
                                    // through the handler below.
                                    colValue = Long.parseLong(cvalue);
                            }
                        }
                        break;
                    case STRING:
                    case BYTES:
                        // A NULL cell is detected by its isNull flag, not by its text. Binary
                        // columns also arrive here as text, since appendFieldSchema maps them to
                        // string fields.
                        colValue = column.getIsNull() ? null : cvalue;
                        break;
                    case BOOLEAN:
                        // A NULL cell gives null.
                        colValue = column.getIsNull() ? null : parseBoolean(cvalue);
                        break;
                    case FLOAT32:
                        // FLOAT32 fields come only from REAL columns. Text such as 1.5 parses
                        // directly, while empty text throws and becomes null in the handler below.
                        colValue = Float.parseFloat(cvalue);
                        break;
                    case FLOAT64:
                        // FLOAT64 holds DECIMAL, FLOAT and DOUBLE columns, so a DECIMAL such as
                        // 12345.678901234567890 loses the digits beyond double precision.
                        colValue = Double.parseDouble(cvalue);
                        break;
                    case STRUCT:
                    case ARRAY:
                    case MAP:
                        // appendFieldSchema never builds these types; if one appears, null is
                        // stored.
                        colValue = null;
                        break;
                    default:
                        colValue = null;
                }
            } catch (NumberFormatException e) {
                // The empty text of a NULL cell lands here too and is not logged.
                if (!column.getIsNull()) {
                    LOGGER.warn("Number format fail. " + e.getMessage() + ", tableName: " + tableName + ", columnName: " + column.getName());
                }
                colValue = null;
            }
            try {
                // Struct.put checks the value against the field schema. On a mismatch, the error
                // is logged with the column's SQL and MySQL types and the field stays unset.
                struct.put(column.getName(), colValue);
            } catch (Exception e) {
                LOGGER.error("给解析好的schema追加列值异常！！！表名：" + tableName + "，字段名：" + column.getName() + "，字段类型：[sqlType=" + column.getSqlType() + ",mysqlType=" + column.getMysqlType() + "]，字段值：" + colValue, e);
                e.printStackTrace();
            }

        }
    }

    /**
     * Adds one field for each supported JDBC type, with a default taken from the column's literal
     * DEFAULT in the table metadata when there is one. The metadata is looked up by database name,
     * by the table name already set on the builder, and by column name. NULL, NUMERIC and
     * unsupported types add no field.
     */
    private static void appendFieldSchema(Column column, SchemaBuilder builder, Header header) {
        final String fieldName = column.getName();
        final int sqlType = column.getSqlType();
        Optional<SQLColumnDefinition> metaColumn = NewDbMetadataQueriesGroup
                .getInstance().get(header.getSchemaName()).getColumnDefinition(builder.name(), fieldName);
        // Fixed at true, so each branch below takes its optional path and every field built here
        // is optional.
        boolean optional = true;
        switch (sqlType) {
            case Types.NULL:
                LOGGER.warn("JDBC type {} not currently supported", sqlType);
                break;

            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT: {
                if (optional) {
                    Schema baseSchema = null;
                    if (hasValue(getEffectiveDefaultVal(metaColumn))) {
                        // Example: DEFAULT 5 yields the text 5 and then 5L. A default that is not
                        // a whole number, such as 1.5, throws NumberFormatException; convertSchema
                        // catches it and leaves the column out of the schema.
                        baseSchema = SchemaBuilder.int64().defaultValue(Long.parseLong(getEffectiveDefaultVal(metaColumn).toString())).optional().build();
                    } else {
                        baseSchema = Schema.OPTIONAL_INT64_SCHEMA;
                    }
                    builder.field(fieldName, baseSchema);
                } else {
                    builder.field(fieldName, Schema.INT64_SCHEMA);
                }
            }
            break;

            // NUMERIC 列不加入模式
            case Types.NUMERIC:
                // NUMERIC columns get no field, so their values are dropped with a
                // not-found-in-schema warning.
                break;

            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.DOUBLE: {
                if (optional) {
                    Schema baseSchema = null;
                    if (hasValue(getEffectiveDefaultVal(metaColumn))) {
                        // Defaults go through their text, so DEFAULT 0.50 gives the text 0.50 and
                        // then 0.5.
                        baseSchema = SchemaBuilder.float64().defaultValue(Double.parseDouble(getEffectiveDefaultVal(metaColumn).toString())).optional().build();
                    } else {
                        baseSchema = Schema.OPTIONAL_FLOAT64_SCHEMA;
                    }
                    builder.field(fieldName, baseSchema);
                } else {
                    builder.field(fieldName, Schema.FLOAT64_SCHEMA);
                }
            }
            break;

            case Types.REAL: {
                if (optional) {
                    Schema baseSchema = null;
                    if (hasValue(getEffectiveDefaultVal(metaColumn))) {
                        // Only REAL maps to FLOAT32, and its default text is parsed as a float.
                        baseSchema = SchemaBuilder.float32().defaultValue(Float.parseFloat(getEffectiveDefaultVal(metaColumn).toString())).optional().build();
                    } else {
                        baseSchema = Schema.OPTIONAL_FLOAT32_SCHEMA;
                    }
                    builder.field(fieldName, baseSchema);
                } else {
                    builder.field(fieldName, Schema.FLOAT32_SCHEMA);
                }
            }
            break;

            case Types.BOOLEAN: {
                if (optional) {
                    Schema baseSchema = null;
                    if (hasValue(getEffectiveDefaultVal(metaColumn))) {
                        // Example: a default literal true gives the text true and then true;
                        // DEFAULT 1 gives the text 1, which parseBoolean also turns into true.
                        baseSchema = SchemaBuilder.bool().defaultValue(parseBoolean(getEffectiveDefaultVal(metaColumn).toString())).optional().build();
                    } else {
                        baseSchema = Schema.OPTIONAL_BOOLEAN_SCHEMA;
                    }
                    builder.field(fieldName, baseSchema);
                } else {
                    builder.field(fieldName, Schema.BOOLEAN_SCHEMA);
                }
                break;
            }

            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY: {
                if (optional) {
                    Schema baseSchema = null;
                    if (hasValue(getEffectiveDefaultVal(metaColumn))) {
                        // Binary columns become string fields, with the default's text used as is.
                        baseSchema = SchemaBuilder.string().defaultValue(getEffectiveDefaultVal(metaColumn).toString()).optional().build();
                    } else {
                        baseSchema = Schema.OPTIONAL_STRING_SCHEMA;
                    }
                    builder.field(fieldName, baseSchema);
                } else {
                    builder.field(fieldName, Schema.STRING_SCHEMA);
                }
            }
            break;

            case Types.BLOB:
            case Types.CLOB: {
                if (optional) {
                    Schema baseSchema = null;
                    if (hasValue(getEffectiveDefaultVal(metaColumn))) {
                        baseSchema = SchemaBuilder.string().defaultValue(getEffectiveDefaultVal(metaColumn).toString()).optional().build();
                    } else {
                        baseSchema = Schema.OPTIONAL_STRING_SCHEMA;
                    }
                    builder.field(fieldName, baseSchema);
                } else {
                    builder.field(fieldName, Schema.STRING_SCHEMA);
                }
            }
            break;

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR: {
                if (optional) {
                    Schema baseSchema = null;
                    if (hasValue(getEffectiveDefaultVal(metaColumn))) {
                        // A character default such as 'abc' becomes the default text abc. An empty
                        // default '' fails hasValue and gives no default.
                        baseSchema = SchemaBuilder.string().defaultValue(getEffectiveDefaultVal(metaColumn).toString()).optional().build();
                    } else {
                        baseSchema = Schema.OPTIONAL_STRING_SCHEMA;
                    }
                    builder.field(fieldName, baseSchema);
                } else {
                    builder.field(fieldName, Schema.STRING_SCHEMA);
                }
            }
            break;

            case Types.DATALINK:
            case Types.DATE: {
                // DATALINK shares the DATE mapping. Date, time and timestamp fields never take a
                // default, even when the metadata has one.
                SchemaBuilder dateSchemaBuilder = org.apache.kafka.connect.data.Date.builder();
                if (optional) {
                    dateSchemaBuilder.optional();
                }
                builder.field(fieldName, dateSchemaBuilder.build());
            }
            break;

            case Types.TIME: {
                SchemaBuilder timeSchemaBuilder = org.apache.kafka.connect.data.Time.builder();
                if (optional) {
                    timeSchemaBuilder.optional();
                }
                builder.field(fieldName, timeSchemaBuilder.build());
            }
            break;

            case Types.TIMESTAMP: {
                SchemaBuilder tsSchemaBuilder = org.apache.kafka.connect.data.Timestamp.builder();
                if (optional) {
                    tsSchemaBuilder.optional();
                }
                builder.field(fieldName, tsSchemaBuilder.build());
                break;
            }

            case Types.ARRAY:
            case Types.STRUCT:
            case Types.OTHER:
            default:
                // ARRAY, STRUCT, OTHER and any JDBC type not listed above add no field and are
                // only logged.
                LOGGER.warn("JDBC type {} not currently supported", sqlType);
        }
    }

    /**
     * "1" or "true", ignoring case, gives true; any other text gives false.
     */
    private static boolean parseBoolean(String text) {
        return "1".equals(text) || Boolean.parseBoolean(text);
    }

    private static boolean hasValue(Object columnDefault) {
        // True only for a non-null default whose text is neither blank nor the literal null; for
        // example, empty or all-space text gives false.
        return Optional.ofNullable(columnDefault).isPresent() && columnDefault.toString().trim().length() > 0 && !columnDefault.toString().equals("null");
    }

    private static Object getEffectiveDefaultVal(Optional<SQLColumnDefinition> metaColumn) {
        Object result = null;
        // Missing column metadata, no DEFAULT clause, or DEFAULT NULL all give null.
        if (metaColumn.isPresent() && Optional.ofNullable(metaColumn.get().getDefaultExpr()).isPresent() && !(metaColumn.get().getDefaultExpr() instanceof SQLNullExpr)) {
            SQLColumnDefinition columnDef = metaColumn.get();
            if (columnDef.getDefaultExpr() instanceof SQLCharExpr) {
                // Each literal kind yields its raw value. Callers only use its toString, so the
                // Java type matters only for that text.
                result = ((SQLCharExpr) metaColumn.get().getDefaultExpr()).getText();
            } else if (columnDef.getDefaultExpr() instanceof SQLIntegerExpr) {
                result = ((SQLIntegerExpr) metaColumn.get().getDefaultExpr()).getValue();
            } else if (columnDef.getDefaultExpr() instanceof SQLNumberExpr) {
                result = ((SQLNumberExpr) metaColumn.get().getDefaultExpr()).getValue();
            } else if (columnDef.getDefaultExpr() instanceof SQLDateExpr) {
                result = ((SQLDateExpr) metaColumn.get().getDefaultExpr()).getValue();
            } else if (columnDef.getDefaultExpr() instanceof SQLBooleanExpr) {
                result = ((SQLBooleanExpr) metaColumn.get().getDefaultExpr()).getBooleanValue();
            } else if (columnDef.getDefaultExpr() instanceof SQLTimestampExpr) {
                result = ((SQLTimestampExpr) metaColumn.get().getDefaultExpr()).getValue();
            } else if (columnDef.getDefaultExpr() instanceof SQLBinaryExpr) {
                result = ((SQLBinaryExpr) metaColumn.get().getDefaultExpr()).getText();
            }
        }

        // Any expression kind not listed above leaves result null, so such columns get no default.
        return result;
    }

    /**
     * 注册到缓存
     *
     * @param schema
     * @return
     */
    private static Schema registerInCache(Schema schema) {
        // A table seen for the first time is stored, and the new schema is returned.
        if (!Optional.ofNullable(cacheSchemas.get(schema.name())).isPresent()) {
            cacheSchemas.put(schema.name(), schema);
            return schema;
        } else {
            Schema cacheSchema = cacheSchemas.get(schema.name());
            // 如果元素个数不相等，则进行重写
            if (schema.fields().size() != cacheSchema.fields().size()) {
                cacheSchemas.put(schema.name(), schema);
                return schema;
            } else {
                // 如果元素个数相等，则进行元素内容比较
                boolean contentSame = true;
                int compareCount = 0;
                for (Field field : schema.fields()) {
                    // Fields are looked up by name, so field order is not compared; only names,
                    // Connect types and default values are.
                    Field cacheField = cacheSchema.field(field.name());

                    if (cacheField != null && cacheField.schema().type().equals(field.schema().type())) {
                        // Defaults are compared only when at least one side has one, and
                        // Objects.equals then treats null against a value as different.
                        if (Optional.ofNullable(cacheField.schema().defaultValue()).isPresent() || Optional.ofNullable(field.schema().defaultValue()).isPresent()) {
                            if (!Objects.equals(cacheField.schema().defaultValue(), field.schema().defaultValue())) {
                                contentSame = false;
                                break;
                            }
                        }
                    } else {
                        contentSame = false;
                        break;
                    }
                    compareCount++;
                }
                // 与缓存模式比较参数紧相等，且内容完全相等，则直接返回，否则进行重写
                if (cacheSchema.fields().size() == compareCount && contentSame) {
                    return cacheSchema;
                } else {
                    cacheSchemas.put(schema.name(), schema);
                    return schema;
                }
            }
        }
    }
}

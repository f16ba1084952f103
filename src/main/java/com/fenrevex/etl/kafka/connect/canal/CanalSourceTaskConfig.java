/*
 * Declares and parses the task's settings. CONFIG_DEF lists each key with its type, default and
 * doc, and the constructor validates a property map against it, so the connector's config() and
 * the task read the same definitions.
 */
package com.fenrevex.etl.kafka.connect.canal;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

public class CanalSourceTaskConfig extends AbstractConfig {

    /**
     * destination and jdbc.url have no default, so validating a map without them reports an error
     * for that key. The other keys default to empty text, and the two table lists default to an
     * empty list.
     */
    public static final ConfigDef CONFIG_DEF = new ConfigDef()
        .define("canal.server.url", Type.STRING, "", Importance.HIGH,
            "Canal server as host:port; ignored when zookeeper.servers is set.")
        .define("zookeeper.servers", Type.STRING, "", Importance.HIGH,
            "ZooKeeper servers of a Canal cluster, such as host1:2181,host2:2181.")
        .define("destination", Type.STRING, Importance.HIGH,
            "Canal destination (instance) to subscribe to.")
        .define("table.whitelist", Type.LIST, "", Importance.MEDIUM,
            "Tables whose rows are kept; empty keeps all.")
        .define("table.blacklist", Type.LIST, "", Importance.MEDIUM,
            "Tables whose rows are dropped; exclusive with table.whitelist.")
        .define("topic.prefix", Type.STRING, "", Importance.MEDIUM,
            "Prefix of each topic; the table name follows it.")
        .define("jdbc.url", Type.STRING, Importance.HIGH,
            "JDBC url of the source MySQL server, read for the tables' column defaults.")
        .define("jdbc.user", Type.STRING, "", Importance.HIGH, "User of jdbc.url.")
        .define("jdbc.password", Type.PASSWORD, "", Importance.HIGH, "Password of jdbc.user.");

    /**
     * Throws ConfigException when a required key is missing or a value does not parse as its
     * declared type.
     */
    public CanalSourceTaskConfig(Map<String, String> props) {
        super(CONFIG_DEF, props);
    }
}

/*
 * Kafka Connect entry point for the Canal source. start keeps the connector's properties, and
 * taskConfigs hands those same properties to one CanalSourceTask. config exposes the shared
 * CONFIG_DEF, and version reports the build's version.
 */
package com.fenrevex.etl.kafka.connect.canal;

import com.fenrevex.etl.kafka.connect.canal.util.Version;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;

/**
 * The class Kafka Connect loads. It runs a single CanalSourceTask, since a Canal destination
 * serves one client at a time.
 */
public class CanalSourceConnector extends SourceConnector {
    /**
     * Null until start runs, so start must come before taskConfigs, which passes this map on
     * unchanged.
     */
    private Map<String, String> configProperties;

    @Override
    public void start(Map<String, String> props) {
        configProperties = props;
    }

    @Override
    public Class<? extends Task> taskClass() {
        return CanalSourceTask.class;
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        // maxTasks is ignored: a limit of 3 still yields a one-entry list, as the connector test
        // checks.
        return Collections.singletonList(configProperties);
    }

    @Override
    public void stop() {
    }

    @Override
    public ConfigDef config() {
        return CanalSourceTaskConfig.CONFIG_DEF;
    }

    @Override
    public String version() {
        return Version.getVersion();
    }
}

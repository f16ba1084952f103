/*
 * Checks the connector without a server: validation flags only the missing destination, the
 * version looks like a release number, and one task gets the started properties.
 */
package com.fenrevex.etl.kafka.connect.canal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.apache.kafka.common.config.ConfigValue;
import org.apache.kafka.connect.source.SourceConnector;
import org.junit.Test;

public class CanalSourceConnectorTest {

    @Test
    public void validatesTheConfigAndHandsItToOneTask() {
        SourceConnector connector = new CanalSourceConnector();
        Map<String, String> props = TestSettings.taskProps();
        props.remove("destination");
        for (ConfigValue value : connector.config().validate(props)) {
            // Each validated key must have no error, except destination, which must have exactly
            // one. The key name serves as the assertion message.
            assertEquals(value.name(), value.name().equals("destination") ? 1 : 0, value.errorMessages().size());
        }
        assertTrue(connector.version().matches("\\d+\\.\\d+\\.\\d+.*"));
        connector.start(TestSettings.taskProps());
        assertEquals(TestSettings.taskProps(), connector.taskConfigs(3).get(0));
        assertEquals(1, connector.taskConfigs(3).size());
        assertEquals(CanalSourceTask.class, connector.taskClass());
    }
}

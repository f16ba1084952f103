/*
 * Stand-in launcher of the real Canal server (canal.server and canal.instance.manager 1.1.7), whose
 * deployer is not served from Maven Central. It serves one destination that reads the binlog of
 * the MySQL source (MariaDB here) as user canal/canal, keeping meta, index and events in memory.
 * Given ZooKeeper servers it also registers there, so that cluster connectors find it.
 *
 * Usage: CanalServerLauncher <listen host:port> <destination> <mysql host:port> [zookeeper servers]
 */

import ch.qos.logback.classic.Level;
import com.alibaba.otter.canal.common.zookeeper.ZkClientx;
import com.alibaba.otter.canal.common.zookeeper.ZookeeperPathUtils;
import com.alibaba.otter.canal.common.zookeeper.running.ServerRunningData;
import com.alibaba.otter.canal.common.zookeeper.running.ServerRunningListener;
import com.alibaba.otter.canal.common.zookeeper.running.ServerRunningMonitor;
import com.alibaba.otter.canal.common.zookeeper.running.ServerRunningMonitors;
import com.alibaba.otter.canal.instance.manager.CanalInstanceWithManager;
import com.alibaba.otter.canal.instance.manager.model.Canal;
import com.alibaba.otter.canal.instance.manager.model.CanalParameter;
import com.alibaba.otter.canal.server.embedded.CanalServerWithEmbedded;
import com.alibaba.otter.canal.server.netty.CanalServerWithNetty;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanalServerLauncher {

    public static void main(String[] args) {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        String address = args[0];
        InetSocketAddress listen = socketAddress(address);
        String destination = args[1];
        String zkServers = args.length > 3 ? args[3] : null;
        ZkClientx zkClient = zkServers == null ? null : ZkClientx.getZkClient(zkServers);

        // Unlike the Canal deployer, which reads instance settings from canal.properties and
        // instance.properties files, this launcher fixes them in code, including slave id 1234 and
        // TSDB turned off.
        CanalParameter parameter = new CanalParameter();
        parameter.setMetaMode(CanalParameter.MetaMode.MEMORY);
        parameter.setIndexMode(CanalParameter.IndexMode.MEMORY);
        parameter.setStorageMode(CanalParameter.StorageMode.MEMORY);
        parameter.setSourcingType(CanalParameter.SourcingType.MYSQL);
        parameter.setDbAddresses(Collections.singletonList(socketAddress(args[2])));
        parameter.setDbUsername("canal");
        parameter.setDbPassword("canal");
        parameter.setSlaveId(1234L);
        parameter.setTsdbEnable(false);
        if (zkServers != null) {
            parameter.setZkClusters(Collections.singletonList(zkServers));
        }
        Canal canal = new Canal();
        canal.setId(1L);
        canal.setName(destination);
        canal.setCanalParameter(parameter);

        CanalServerWithEmbedded embedded = CanalServerWithEmbedded.instance();
        embedded.setCanalInstanceGenerator(name -> new CanalInstanceWithManager(canal, ".*\\..*"));
        embedded.start();

        // The netty handlers look up the running monitor of each destination, even on one server.
        ServerRunningData serverData = new ServerRunningData(address);
        ServerRunningMonitors.setServerData(serverData);
        ServerRunningMonitor monitor = new ServerRunningMonitor(serverData);
        monitor.setDestination(destination);
        monitor.setListener(new ServerRunningListener() {
            public void processStart() {
                if (zkClient != null) {
                    zkClient.createEphemeral(ZookeeperPathUtils.getDestinationClusterNode(destination, address));
                }
            }

            public void processStop() {
                if (zkClient != null) {
                    zkClient.delete(ZookeeperPathUtils.getDestinationClusterNode(destination, address));
                }
            }

            public void processActiveEnter() {
                embedded.start(destination);
            }

            public void processActiveExit() {
                embedded.stop(destination);
            }
        });
        if (zkClient != null) {
            monitor.setZkClient(zkClient);
            zkClient.createPersistent(ZookeeperPathUtils.getDestinationClusterRoot(destination), true);
            zkClient.createPersistent(ZookeeperPathUtils.CANAL_CLUSTER_ROOT_NODE, true);
            zkClient.createEphemeral(ZookeeperPathUtils.getCanalClusterNode(address));
        }
        ServerRunningMonitors.setRunningMonitors(Collections.singletonMap(destination, monitor));
        monitor.start();

        CanalServerWithNetty netty = CanalServerWithNetty.instance();
        netty.setIp(listen.getHostString());
        netty.setPort(listen.getPort());
        netty.setEmbeddedServer(embedded);
        netty.start();
        LoggerFactory.getLogger(CanalServerLauncher.class).info("Canal server serves " + destination + " on " + address);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            monitor.stop();
            netty.stop();
            embedded.stop();
            if (zkClient != null) {
                zkClient.close();
            }
        }));
    }

    private static InetSocketAddress socketAddress(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }
}

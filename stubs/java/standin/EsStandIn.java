/*
 * STAND-IN for an Elasticsearch 2.x cluster, not a deployed one: one embedded node of the same
 * org.elasticsearch:elasticsearch jar that the client uses, cluster.name "application", its
 * transport on the first es addr of etc/traffic-config.xml, no HTTP. Its data lives in a
 * temporary folder.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.EsStandIn
 */
package standin;

import com.lanmedex.config.ConfigReader;

import java.nio.file.Files;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

public class EsStandIn {

	public static Node start(String host, int port) throws Exception {
		Settings settings = Settings.settingsBuilder()
				.put("cluster.name", "application")
				.put("path.home", Files.createTempDirectory("es-standin").toString())
				.put("network.host", host)
				.put("transport.tcp.port", port)
				.put("http.enabled", false)
				.put("discovery.zen.ping.multicast.enabled", false)
				.build();
		Node node = NodeBuilder.nodeBuilder().settings(settings).node();
		node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
		return node;
	}

	public static void main(String[] args) throws Exception {
		ConfigReader.configInit();
		String[] addr = ConfigReader.ES_ADDRS.get(0).split(":");
		start(addr[0], Integer.parseInt(addr[1]));
		System.out.println("Elasticsearch stand-in listening on " + ConfigReader.ES_ADDRS.get(0));
		// the node's threads are daemons: keep the process until it is stopped
		Thread.currentThread().join();
	}
}

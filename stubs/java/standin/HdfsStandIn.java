/*
 * STAND-IN for an HDFS cluster, not a deployed one: Hadoop's MiniDFSCluster of the same version
 * as the client, one NameNode with its RPC on the hdfs host and port of etc/traffic-config.xml
 * and one DataNode. Its blocks live in a temporary folder.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.HdfsStandIn
 */
package standin;

import com.lanmedex.config.ConfigReader;

import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

public class HdfsStandIn {

	public static MiniDFSCluster start(String host, int port) throws Exception {
		Configuration conf = new Configuration();
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, Files.createTempDirectory("hdfs-standin").toString());
		conf.set("dfs.namenode.rpc-bind-host", host);
		return new MiniDFSCluster.Builder(conf).nameNodePort(port).numDataNodes(1).build();
	}

	public static void main(String[] args) throws Exception {
		ConfigReader.configInit();
		start(ConfigReader.HDFS_HOST, ConfigReader.HDFS_PORT);
		System.out.println("HDFS stand-in listening on " + ConfigReader.HDFS_HOST + ":" + ConfigReader.HDFS_PORT);
	}
}

package com.lanmedex;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.server.StartServer;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import de.bwaldvogel.mongo.MongoServer;
import standin.MongoStandIn;

/**
 * Starts what the tests run against: the MongoDB stand-in and the server, each on a free port.
 * The tests run in bin/, beside etc/, as the server does.
 */
public final class TestEnv {

	public static final File CONFIG = new File("../etc/traffic-config.xml");

	private static final Set<Integer> GIVEN = new HashSet<>();

	private TestEnv() {
	}

	/** A free port, never the same twice in one test JVM. */
	public static int freePort() throws Exception {
		while (true) {
			try (ServerSocket socket = new ServerSocket(0)) {
				if (GIVEN.add(socket.getLocalPort())) {
					return socket.getLocalPort();
				}
			}
		}
	}

	/** The text of one element of etc/traffic-config.xml, e.g. config("mongo", "db_password"). */
	public static String config(String section, String name) throws Exception {
		Element root = new SAXReader().read(CONFIG).getRootElement();
		return root.element(section).elementText(name);
	}

	/** A copy of etc/traffic-config.xml with each pair of texts replaced, e.g. "<store_es>true", "<store_es>false". */
	public static File configWith(String... replacements) throws Exception {
		String xml = new String(Files.readAllBytes(CONFIG.toPath()), StandardCharsets.UTF_8);
		for (int i = 0; i < replacements.length; i += 2) {
			if (!xml.contains(replacements[i])) {
				throw new IllegalArgumentException(replacements[i]);
			}
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		File config = File.createTempFile("traffic-config", ".xml");
		config.deleteOnExit();
		Files.write(config.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return config;
	}

	public static MongoServer startMongo(int port) throws Exception {
		return MongoStandIn.start("127.0.0.1", port, config("mongo", "db_username"), config("mongo", "db_password"));
	}

	/** Reads etc/traffic-config.xml with the MongoDB stand-in, started on a free port, as its MongoDB; returns that port. */
	public static int configWithMongo() throws Exception {
		ConfigReader.configInit();
		int mongoPort = freePort();
		startMongo(mongoPort);
		ConfigReader.setIPConfig(ConfigReader.SERVER_PORT, freePort(), "127.0.0.1", mongoPort);
		return mongoPort;
	}

	/** The configured database, signed in with the configured user and the given password. */
	public static MongoDatabase mongo(int port, String password) throws Exception {
		MongoCredential credential = MongoCredential.createScramSha1Credential(config("mongo", "db_username"),
				config("mongo", "db_name"), password.toCharArray());
		MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port), Collections.singletonList(credential),
				MongoClientOptions.builder().serverSelectionTimeout(5000).build());
		return client.getDatabase(config("mongo", "db_name"));
	}

	public static MongoDatabase mongo(int port) throws Exception {
		return mongo(port, config("mongo", "db_password"));
	}

	/**
	 * Runs StartServer.main as a user starts it with all four arguments, until the receiver
	 * listens; the console starts before it. The console's port is not probed: telnetd's listener
	 * stops when a client leaves before its greeting is written.
	 */
	public static void startServer(int serverPort, int telnetPort, int mongoPort) throws Exception {
		startServer(CONFIG, serverPort, telnetPort, mongoPort);
	}

	/** The same, with the server reading config in place of etc/traffic-config.xml. */
	public static void startServer(File config, int serverPort, int telnetPort, int mongoPort) throws Exception {
		ConfigReader.setConfigFilePath(config.getPath());
		String[] args = {String.valueOf(serverPort), String.valueOf(telnetPort), "127.0.0.1", String.valueOf(mongoPort)};
		Thread server = new Thread(() -> StartServer.main(args), "StartServer");
		server.setDaemon(true);
		server.start();
		waitFor(() -> listens(serverPort), 60000);
	}

	public static boolean listens(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMillis + " ms");
			}
			Thread.sleep(200);
		}
	}
}

/*
 * STAND-IN for MongoDB, not a MongoDB server: mongo-java-server's in-memory backend, plus the one
 * thing it lacks, SCRAM-SHA-1 sign-in (saslStart, saslContinue), which checks the user and
 * password it is given for real. Data lives in memory and is gone when it stops.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.MongoStandIn
 * It listens on the first mongo addr of etc/traffic-config.xml and takes db_username and
 * db_password from there.
 */
package standin;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.config.MongoAddr;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves MongoDB commands from mongo-java-server's memory backend and answers SCRAM-SHA-1 sign-in
 * itself. saslStart keeps each connection's nonce, salt and messages in conversations,
 * saslContinue takes them out to check the proof, and handleClose drops whatever a closed
 * connection left behind.
 */
public class MongoStandIn extends MemoryBackend {

	private static final int ITERATIONS = 4096;

	private final String user;
	private final String password;
	private final SecureRandom random = new SecureRandom();
	/** The open sign-in of each connection: its nonce, salt and the messages so far. */
	private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();

	public MongoStandIn(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public static MongoServer start(String host, int port, String user, String password) {
		MongoServer server = new MongoServer(new MongoStandIn(user, password));
		server.bind(host, port);
		return server;
	}

	public static void main(String[] args) {
		ConfigReader.configInit();
		MongoAddr addr = ConfigReader.MONGO_ADDRS.get(0);
		start(addr.getHost(), addr.getPort(), ConfigReader.MONGO_USER, ConfigReader.MONGO_PASS);
		System.out.println("MongoDB stand-in listening on " + addr.getHost() + ":" + addr.getPort());
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		if (command.equalsIgnoreCase("saslStart")) {
			return saslStart(channel, query);
		}
		if (command.equalsIgnoreCase("saslContinue")) {
			return saslContinue(channel, query);
		}
		if (command.equalsIgnoreCase("fsync")) {
			// memory only: there is nothing to flush
			return new Document("ok", 1.0);
		}
		return super.handleCommand(channel, databaseName, command, query);
	}

	@Override
	public void handleClose(Channel channel) {
		conversations.remove(channel);
		super.handleClose(channel);
	}

	private Document saslStart(Channel channel, Document query) {
		// Only SCRAM-SHA-1 is accepted here, and any other mechanism gets AuthenticationFailed. A
		// MongoDB server also offers others, such as SCRAM-SHA-256.
		if (!"SCRAM-SHA-1".equals(query.get("mechanism"))) {
			throw authFailed();
		}
		// client-first: "n,,n=<user>,r=<client nonce>"
		String clientFirst = text(query);
		String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
		String name = attribute(clientFirstBare, "n").replace("=2C", ",").replace("=3D", "=");
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		byte[] serverNonce = new byte[18];
		random.nextBytes(serverNonce);
		String nonce = attribute(clientFirstBare, "r") + Base64.getEncoder().encodeToString(serverNonce);
		String saltText = Base64.getEncoder().encodeToString(salt);
		String serverFirst = "r=" + nonce + ",s=" + saltText + ",i=" + ITERATIONS;
		conversations.put(channel, new String[] {name, nonce, saltText, clientFirstBare, serverFirst});
		return reply(false, serverFirst);
	}

	private Document saslContinue(Channel channel, Document query) {
		String[] conversation = conversations.remove(channel);
		if (conversation == null) {
			// the last, empty step after the server's signature was sent
			return reply(true, "");
		}
		// client-final: "c=biws,r=<nonce>,p=<proof>"
		String clientFinal = text(query);
		String withoutProof = clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
		// One fixed user and password are checked whatever database the command came to. MongoDB
		// instead looks the user up in the authentication database the client names.
		if (!conversation[0].equals(user) || !conversation[1].equals(attribute(clientFinal, "r"))) {
			throw authFailed();
		}
		try {
			byte[] salt = Base64.getDecoder().decode(conversation[2]);
			byte[] saltedPassword = hi(digest(user, password), salt);
			byte[] clientKey = hmac(saltedPassword, "Client Key");
			byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
			String authMessage = conversation[3] + "," + conversation[4] + "," + withoutProof;
			byte[] clientSignature = hmac(storedKey, authMessage);
			byte[] proof = Base64.getDecoder().decode(attribute(clientFinal, "p"));
			if (proof.length != clientSignature.length) {
				throw authFailed();
			}
			byte[] proofKey = new byte[proof.length];
			for (int i = 0; i < proof.length; i++) {
				proofKey[i] = (byte) (proof[i] ^ clientSignature[i]);
			}
			if (!Arrays.equals(MessageDigest.getInstance("SHA-1").digest(proofKey), storedKey)) {
				throw authFailed();
			}
			byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
			return reply(false, "v=" + Base64.getEncoder().encodeToString(serverSignature));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static MongoServerError authFailed() {
		return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
	}

	private static Document reply(boolean done, String payload) {
		Document reply = new Document("conversationId", 1);
		reply.put("done", done);
		reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
		reply.put("ok", 1.0);
		return reply;
	}

	private static String text(Document query) {
		return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
	}

	private static String attribute(String message, String key) {
		for (String part : message.split(",")) {
			if (part.startsWith(key + "=")) {
				return part.substring(key.length() + 1);
			}
		}
		throw authFailed();
	}

	/** MongoDB's SCRAM-SHA-1 password: the hex MD5 of "user:mongo:password". */
	private static String digest(String user, String password) throws GeneralSecurityException {
		byte[] md5 = MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static byte[] hi(String password, byte[] salt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 160);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
	}

	private static byte[] hmac(byte[] key, String message) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
	}
}

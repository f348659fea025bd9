/*
 * Holds process-wide settings as public static fields with built-in defaults, which configInit
 * overwrites from an XML config, a mappings.json file, a folder of table XMLs and a
 * lua-mapping.txt file. Callers must run configInit before reading the fields. The list fields are
 * appended to and never cleared, so a second call adds the same addresses and table names again.
 * setIPConfig can later override the ports and replace the Mongo address list, and getConfigInfo
 * renders part of the current values as a text report.
 */
package com.lanmedex.config;

import com.lanmedex.util.LogUtil;
import com.lanmedex.util.SimpleTable;
import com.lanmedex.util.Xml2Table;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ConfigReader
{
	public static int SERVER_PORT = 17121;

	public static String CHAR_SET = "UTF-8";

	public static int TCP_TIMEOUT = 5;

	/**
	 * Default of 8192, replaced by server/ring_size.
	 */
	public static int RING_SIZE = 8 * 1024;

	public static String MONGO_DB_NAME = "nest";

	public static String MONGO_USER = "test";

	public static String MONGO_PASS = "<mongo_password>";

	public static int ANALYSE_TABLE_TTL = 120;

	public static int MONGO_BATCH = 1000;

	public static int MONGO_INSERT_THREAD = 4;

	public static boolean STORE_MONGO = false;

	// 需要入库的mongo表
	public static List<String> MONGO_STORE_LIST = new ArrayList<String>();

	/**
	 * Filled from mongo/addrs entries of the form host:port; setIPConfig replaces it with a single
	 * entry.
	 */
	public static List<MongoAddr> MONGO_ADDRS = new ArrayList<MongoAddr>();

	/**
	 * Address strings from es/addrs, kept exactly as written.
	 */
	public static List<String> ES_ADDRS = new ArrayList<String>();

	public static int ES_BATCH = 1000;

	public static int ES_INSERT_THREAD = 2;

	public static boolean STORE_ES = false;

	// 需要入库的es表
	public static List<String> ES_STORE_LIST = new ArrayList<String>();

	public static String HDFS_HOST = "192.168.0.235";

	public static int HDFS_PORT = 9000;

	public static int HDFS_BATCH = 1000;

	public static int HDFS_INSERT_THREAD = 2;

	public static boolean STORE_HDFS = false;
	
	public static boolean HA = false;

	// 需要入库的hdfs表
	public static List<String> HDFS_STORE_LIST = new ArrayList<String>();
	
	public static String NAMESERVICES = "hdfs-cluster";
	
	public static List<NameNode> NAME_NODES = new ArrayList<NameNode>();

	public static int RECORD_PERIOD = 60;

	public static int TELNET_PORT = 13668;

	public static String TELNET_USER_NAME = "admin";

	public static String TELNET_PASSWORD = "<telnet_password>";

	public static int ANALYSE_BUFFER_SIZE = 100000;

	/**
	 * Set only from stock/base, so it stays 0 until configInit runs.
	 */
	public static int BASE;

	// 协议映射表
	public static Map<String, Integer> FILTER_CONFIG = new ConcurrentHashMap<String, Integer>();

	/**
	 * Set only from stock/insert_buffer, so it stays 0 until configInit runs.
	 */
	public static int INSERT_BUFFER;

	// 工作线程池
	public static int POOL_SIZE = 10;
	/**
	 * POOL_MAX and QUEUE_SIZE defaults are recomputed by configInit from pool_size, pool_max and
	 * analyseNum.
	 */
	public static int POOL_MAX = 20;
	public static int QUEUE_SIZE = 5;

	public static int FLUSH_PERIOD = 60;

	// 全量推送（周期）
	public static int FULL_PUSH = 10;
	public static int CYCLE_PUSH = 10;

	public static int OUT_TOPK_SIZE = 1000;
	public static int INNER_TOPK_SIZE = 1000;
	public static int ANALYSE_NUM = 4;

	/**
	 * Feature switches read from the analyse element; Boolean.valueOf gives true only for the text
	 * "true" in any letter case, so a missing or misspelled entry turns a switch off.
	 */
	public static boolean traffic_stat = false;
	public static boolean dns_traffic = false;
	public static boolean top_protocol = false;
	public static boolean top_user = false;
	public static boolean traffic_destination = false;
	public static boolean port_traffic = false;
	public static boolean area_traffic = false;
	public static boolean spn_traffic = false;
	public static boolean country_traffic = false;
	// 需创建映射的ES表
	public static Map<String, String> ES_MAPPINGS = new HashMap<String, String>();
	/**
	 * Keys are the first word of a lua-mapping.txt line with "_lua" appended; values are the
	 * second word.
	 */
	public static Map<String, String> LUA_MAPPINGS = new HashMap<String, String>();

	/**
	 * Hash of the local host address plus SERVER_PORT, computed at the end of configInit.
	 */
	public static int UNIQUE_ID = 0;

	/**
	 * Captured when the class is initialized, not when configInit runs.
	 */
	public static long SERVER_START_TIME = System.currentTimeMillis();

	/**
	 * FILE_PATH is tried first; when no file exists there, the parent-directory path is used.
	 */
	private static String FILE_PATH = "etc/traffic-config.xml";
	private static String BACK_FILE_PATH = "../etc/traffic-config.xml";

	/**
	 * Takes effect only if called before configInit, which reads FILE_PATH on entry.
	 */
	public static void setConfigFilePath(String configFilePath)
	{
		FILE_PATH = configFilePath;
	}

	/**
	 * Lines end with CR LF; the report covers the server, Mongo, ES batch, HDFS and BASE values
	 * only, and prints the Mongo password field as stored.
	 */
	public static String getConfigInfo()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("************Config Info************\r\n");
		sb.append("ServerConfig---------------------------------------->\r\n");
		sb.append("ServerPort:\t");
		sb.append(SERVER_PORT);
		sb.append("\r\n");
		sb.append("CharSet:\t");
		sb.append(CHAR_SET);
		sb.append("\r\n");
		sb.append("TimeOut:\t");
		sb.append(TCP_TIMEOUT);
		sb.append("\r\n");
		sb.append("Mongo DBConfig--------------------------------------------->\r\n");
		sb.append("MongoDBName:\t");
		sb.append(MONGO_DB_NAME);
		sb.append("\r\n");
		sb.append("MongoUser:\t");
		sb.append(MONGO_USER);
		sb.append("\r\n");
		sb.append("MongoPass:\t");
		sb.append(MONGO_PASS);
		sb.append("\r\n");
		sb.append("MongoBatch:\t");
		sb.append(MONGO_BATCH);
		sb.append("\r\n");
		sb.append("ES DBConfig--------------------------------------------->\r\n");
		sb.append("ESBatch:\t");
		sb.append(ES_BATCH);
		sb.append("\r\n");
		sb.append("HDFS DBConfig--------------------------------------------->\r\n");
		sb.append("HDFSHOST:\t");
		sb.append(HDFS_HOST);
		sb.append("\r\n");
		sb.append("HDFSPort:\t");
		sb.append(HDFS_PORT);
		sb.append("\r\n");
		sb.append("HDFSBatch:\t");
		sb.append(HDFS_BATCH);
		sb.append("\r\n");
		sb.append("OtherConfig------------------------------------------->\r\n");
		sb.append("<--------\ufffd\ufffd\ufffd\u0677\u05b1\ufffd\ufffd\ufffd\ufffd\ufffd---------->\r\n");
		sb.append("BASE:\t");
		sb.append(BASE);
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Reads the sources in a fixed order: the main XML, then mappings.json, then the table XMLs,
	 * then lua-mapping.txt, then derives UNIQUE_ID from the port that was read.
	 */
	@SuppressWarnings("unchecked")
	public static void configInit()
	{

		File configFile = null;
		try
		{
			configFile = new File(FILE_PATH);
			// Unlike checkFile, this does not stop when neither path exists; the failure shows up
			// only when the reader tries to parse the file.
			if (!configFile.exists())
			{
				configFile = new File(BACK_FILE_PATH);
			}
		}
		catch (Exception e)
		{
			LogUtil.error("read config file failed", e);
		}

		// 解析xml
		SAXReader reader = new SAXReader();
		try
		{
			// 获取根元素
			Document document = reader.read(configFile);
			Element root = document.getRootElement();
			// A missing section or tag makes element() or elementText() return null, so the next
			// call or Integer.valueOf throws an unchecked exception that the DocumentException
			// handler does not catch, and configInit ends before the mapping files are read.
			Element serverElement = root.element("server");
			// The XML text is not trimmed before Integer.valueOf, so a value with surrounding
			// spaces fails to parse.
			SERVER_PORT = Integer.valueOf(serverElement.elementText("server_port"));
			CHAR_SET = serverElement.elementText("char_set");
			TCP_TIMEOUT = Integer.valueOf(serverElement.elementText("tcp_timeout"));
			// ring的定义大小
			RING_SIZE = Integer.valueOf(serverElement.elementText("ring_size"));

			Element mongoElement = root.element("mongo");
			MONGO_DB_NAME = mongoElement.elementText("db_name");
			MONGO_USER = mongoElement.elementText("db_username");
			MONGO_PASS = mongoElement.elementText("db_password");
			ANALYSE_TABLE_TTL = Integer.valueOf(mongoElement.elementText("analyse_table_ttl"));
			MONGO_BATCH = Integer.valueOf(mongoElement.elementText("mongo_batch"));
			// 设置是否入库
			STORE_MONGO = Boolean.valueOf(mongoElement.elementText("store_mongo"));
			MONGO_INSERT_THREAD = Integer.valueOf(mongoElement.elementText("insert_thread"));

			Element addrsElement = mongoElement.element("addrs");
			// For "db1:27017" the host becomes db1 and the port 27017; an entry without a colon
			// throws ArrayIndexOutOfBoundsException.
			List<Element> addrs = addrsElement.elements("addr");
			for (Element addr : addrs)
			{
				String mongoAddr = addr.getStringValue();
				MongoAddr ma = new MongoAddr();
				ma.setHost(mongoAddr.split(":")[0]);
				ma.setPort(Integer.valueOf(mongoAddr.split(":")[1]));
				MONGO_ADDRS.add(ma);
			}

			String mongo_tables = mongoElement.elementText("mongo_tables");
			// An empty mongo_tables leaves the list empty; items are split on commas without
			// trimming, so "a, b" stores "a" and " b".
			if (!mongo_tables.isEmpty())
			{
				String[] mongo_list = mongo_tables.split(",");
				for (String mongoTable : mongo_list)
				{
					MONGO_STORE_LIST.add(mongoTable);
				}
			}

			Element esElement = root.element("es");
			ES_BATCH = Integer.valueOf(esElement.elementText("es_batch"));
			STORE_ES = Boolean.valueOf(esElement.elementText("store_es"));
			ES_INSERT_THREAD = Integer.valueOf(esElement.elementText("insert_thread"));

			Element esAddrElement = esElement.element("addrs");
			List<Element> esAddrs = esAddrElement.elements("addr");
			for (Element esAddr : esAddrs)
			{
				// Stored without splitting, so any host:port form is left to the ES client code.
				ES_ADDRS.add(esAddr.getStringValue());
			}

			String es_tables = esElement.elementText("es_tables");
			if (!es_tables.isEmpty())
			{
				String[] es_list = es_tables.split(",");
				for (String esTable : es_list)
				{
					ES_STORE_LIST.add(esTable);
				}
			}
			
			Element hdfsElement = root.element("hdfs");
			HDFS_HOST = hdfsElement.elementText("host");
			HDFS_PORT = Integer.valueOf(hdfsElement.elementText("port"));
			HDFS_BATCH = Integer.valueOf(hdfsElement.elementText("batch"));
			STORE_HDFS = Boolean.valueOf(hdfsElement.elementText("store_hdfs"));
			HDFS_INSERT_THREAD = Integer.valueOf(hdfsElement.elementText("insert_thread"));
			HA = Boolean.valueOf(hdfsElement.elementText("ha_mode"));
			NAMESERVICES = hdfsElement.elementText("nameservices");
			// namenode entries are read whether or not ha_mode is true.
			List<Element> nodes = hdfsElement.elements("namenode");
			for(Element node:nodes){
				NameNode nameNode = new NameNode();
				nameNode.setNodeName(node.elementText("name"));
				nameNode.setNodeAddr(node.elementText("addr"));
				NAME_NODES.add(nameNode);
			}
			
			// record_period is read from the hdfs element.
			RECORD_PERIOD = Integer.valueOf(hdfsElement.elementText("record_period"));

			Element telnetElement = root.element("telnet");
			TELNET_PORT = Integer.valueOf(telnetElement.elementText("telnet_port"));
			TELNET_USER_NAME = telnetElement.elementText("telnet_username");
			TELNET_PASSWORD = telnetElement.elementText("telnet_password");

			// 解析底层流量最小上报值和协议可见性
			Element stockElement = root.element("stock");
			BASE = Integer.valueOf(stockElement.elementText("base"));

			Element filterElement = stockElement.element("protocol_filter");
			List<Element> protocols = filterElement.elements("protocol");
			for (Element protocolElement : protocols)
			{
				// The key is the tn attribute and the value is the element text as an integer; a
				// later protocol with the same tn replaces the earlier one.
				Attribute attribute = protocolElement.attribute("tn");
				FILTER_CONFIG.put(attribute.getStringValue(), Integer.valueOf(protocolElement.getStringValue()));
			}

			INSERT_BUFFER = Integer.valueOf(stockElement.elementText("insert_buffer"));

			Element analyseElement = root.element("analyse");
			ANALYSE_BUFFER_SIZE = Integer.valueOf(analyseElement.elementText("analyse_buffer_size"));
			ANALYSE_NUM = Integer.valueOf(analyseElement.elementText("analyseNum"));

			Element poolElement = analyseElement.element("thread_pool");

			// An empty or blank pool_size selects processors + 1, for example 9 on an 8-processor
			// machine.
			if (poolElement.elementTextTrim("pool_size").length() <= 0)
			{
				POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1;
			}
			else
			{
				POOL_SIZE = Integer.valueOf(poolElement.elementText("pool_size"));
			}

			POOL_MAX = Integer.valueOf(poolElement.elementText("pool_max"));

			// 判断配置值合法性
			if (POOL_MAX <= POOL_SIZE)
			{
				// A pool_max not above the pool size is replaced; pool_size 9 with pool_max 9
				// gives POOL_MAX 19.
				POOL_MAX = 10 + POOL_SIZE;
			}

			// 队列容量为分析线程数的9倍减线程池容量
			QUEUE_SIZE = ANALYSE_NUM * 9 - POOL_SIZE;

			// Only negative results are reset, so exactly 0 is kept.
			if (QUEUE_SIZE < 0)
			{
				QUEUE_SIZE = 5;
			}

			FLUSH_PERIOD = Integer.valueOf(analyseElement.elementText("flush_period"));

			FULL_PUSH = Integer.valueOf(analyseElement.elementText("full_push"));
			CYCLE_PUSH = Integer.valueOf(analyseElement.elementText("cycle_push"));

			OUT_TOPK_SIZE = Integer.valueOf(analyseElement.elementText("out_topk_size"));
			INNER_TOPK_SIZE = Integer.valueOf(analyseElement.elementText("inner_topk_size"));
			traffic_stat = Boolean.valueOf(analyseElement.elementText("traffic_stat"));
			dns_traffic = Boolean.valueOf(analyseElement.elementText("dns_traffic"));
			top_protocol = Boolean.valueOf(analyseElement.elementText("top_protocol"));
			top_user = Boolean.valueOf(analyseElement.elementText("top_user"));
			traffic_destination = Boolean.valueOf(analyseElement.elementText("traffic_destination"));
			port_traffic = Boolean.valueOf(analyseElement.elementText("port_traffic"));
			area_traffic = Boolean.valueOf(analyseElement.elementText("area_traffic"));
			spn_traffic = Boolean.valueOf(analyseElement.elementText("spn_traffic"));
			country_traffic = Boolean.valueOf(analyseElement.elementText("country_traffic"));
		}
		catch (DocumentException e)
		{
			LogUtil.error("xml file format wrong");
			e.printStackTrace();
		}

		// 读取需创建ES表的结构文件
		File mappings = new File("../etc/mappings.json");
		if (!mappings.exists())
		{
			mappings = new File("etc/mappings.json");
		}
		// If neither file exists, FileInputStream throws FileNotFoundException, an IOException, so
		// the error is logged and ES_MAPPINGS gets no entries from this file.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mappings))))
		{
			String typeMappingJson = null;
			while ((typeMappingJson = br.readLine()) != null)
			{
				// A blank line, or one without "type|mapping", names no mapping.
				if (typeMappingJson.split("\\|").length < 2)
				{
					continue;
				}
				// Only the first two fields are kept, so "t|{...}|x" stores "{...}" and a mapping
				// that itself contains '|' is cut short.
				String typeName = typeMappingJson.split("\\|")[0];
				String mappingJson = typeMappingJson.split("\\|")[1];
				ES_MAPPINGS.put(typeName,mappingJson);
			}
		}
		catch (IOException e)
		{
			LogUtil.error("read mapping.json file wrong cause: " + e.getMessage());
		}
		
		// Table XMLs come only from ../etc/xmls/ with no etc fallback; a plain file there is read
		// as one table and a directory has each entry read.
		Xml2Table xml = new Xml2Table();
		List<SimpleTable> tables = new ArrayList<SimpleTable>();
		String path = "../etc/xmls/";
		File f = new File(path);
		if(f.exists() && !f.isDirectory()){
			SimpleTable simpleTable = xml.readConfig(path);
			tables.add(simpleTable);
		}
		if(f.isDirectory()){
			for(File file : f.listFiles()){
				SimpleTable st = xml.readConfig(file.getPath());
				tables.add(st);
			}
		}
		
		// These mappings are put after the mappings.json ones, so a table name found in both ends
		// up with the generated mapping.
		for(SimpleTable simpleTable : tables){
			String mappingJson = simpleTable.createESMapping();
			String tableName = simpleTable.getTableName();
			ES_MAPPINGS.put(tableName, mappingJson);
		}

		// 读取lua包表名的文件
		File lua_mappings = new File("../etc/lua-mapping.txt");
		if (!lua_mappings.exists())
		{
			lua_mappings = new File("etc/lua-mapping.txt");
		}

		// Same fallback as for mappings.json: the parent-directory copy wins when it exists.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lua_mappings))))
		{
			String lua_mapping_line = null;
			while ((lua_mapping_line = br.readLine()) != null)
			{
				// A blank line, or one without "name realname", names no table.
				if (lua_mapping_line.split(" ").length < 2)
				{
					continue;
				}
				// Split on a single space: "http HTTP" maps http_lua to HTTP, while "http  HTTP"
				// with two spaces yields an empty real name.
				String tableName = lua_mapping_line.split(" ")[0];
				String realName = lua_mapping_line.split(" ")[1];
				LUA_MAPPINGS.put(tableName + "_lua", realName);
			}
		}
		catch (IOException e)
		{
			LogUtil.error("read lua_mapping.txt file wrong cause: " + e.getMessage());
		}

		try
		{
			String localhost = InetAddress.getLocalHost().getHostAddress();
			// Uses the SERVER_PORT just read from the XML; a later setIPConfig does not recompute
			// it.
			UNIQUE_ID = localhost.hashCode() + SERVER_PORT;
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Replaces both ports and the whole Mongo address list with one host; UNIQUE_ID keeps the
	 * value computed by configInit.
	 */
	public static void setIPConfig(int serverPort, int telnetPort, String mongoIP, int mongoPort)
	{
		SERVER_PORT = serverPort;
		TELNET_PORT = telnetPort;
		MongoAddr ma = new MongoAddr();
		ma.setHost(mongoIP);
		ma.setPort(mongoPort);
		MONGO_ADDRS.clear();
		MONGO_ADDRS.add(ma);
	}

	/**
	 * Unlike configInit, exits the process with status 1 when neither path holds a file.
	 */
	private static File checkFile()
	{
		File configFile = null;
		try
		{
			configFile = new File(FILE_PATH);
			if (!configFile.exists())
			{
				configFile = new File(BACK_FILE_PATH);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (!configFile.exists())
		{
			System.out.println("can not find the config file");
			System.exit(1);
		}
		return configFile;
	}

	public static void main(String[] args)
	{
		long start = System.currentTimeMillis();
		// Times one full configInit call, including the mapping and table files.
		ConfigReader.configInit();
		System.out.println("congig read in:" + (System.currentTimeMillis() - start));

		// Tokens are the runs between 's' characters, with empty runs skipped; "llslsl" would
		// print ll, l and l.
		StringTokenizer stringTokenizer = new StringTokenizer("llslslsllslslslslsllslslslslslslslslsllldldlld", "s");
		while (stringTokenizer.hasMoreTokens())
		{
			System.out.println(stringTokenizer.nextToken());
		}
		String shit = "sjhoty";
		shit.indexOf('o');
	}
}

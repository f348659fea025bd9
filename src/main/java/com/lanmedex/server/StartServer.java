/*
 * Starts the server: it loads configuration, sets up log4j, applies the address settings given on
 * the command line, starts the telnet service and then the worker server, and exits with status 1
 * if the worker fails to start.
 */
package com.lanmedex.server;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.telnet.Telnet;
import com.lanmedex.util.LogUtil;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;

public class StartServer {

    public static void main(String[] args) {

        //初始化配置文件
        ConfigReader.configInit();

        // The relative path is tried one level up first and then under the working directory, so
        // the server starts both from a bin-style folder and from the install root.
        File logFile = new File("../etc/log4j.properties");

        if (logFile.exists()) {
            PropertyConfigurator.configure("../etc/log4j.properties");
        } else {
            PropertyConfigurator.configure("etc/log4j.properties");
        }

        // 输入变量 序号0： 端口号； 1：telnet端口；2:mongo_host; 3:mongo_port;
        if (args.length > 3) {
            // A non-numeric port here throws NumberFormatException before any service starts.
            int serverPort = Integer.valueOf(args[0]);
            int telnetPort = Integer.valueOf(args[1]);
            String mongoIP = args[2];
            int mongoPort = Integer.valueOf(args[3]);
            ConfigReader.setIPConfig(serverPort, telnetPort, mongoIP, mongoPort);
        }

        // 初始化 telnet 服务器
        new Telnet().startTelnet();

        // 初始化worker服务
        try {
            new TAServer().initServer();
        } catch (Exception e) {
            LogUtil.error("nest_mgsa start failed!", e);
            e.printStackTrace();
            System.exit(1);
        }
    }


}

/*
 * Starts a telnet console that serves the "show" status commands. startTelnet registers the shared
 * Runstatus with CommandManager, then creates and starts a TelnetD server using the configured
 * port and credentials, fixed connection limits and the "mgsa>" prompt. If the port is not
 * positive, nothing is registered or started. Runstatus first matches a typed line in
 * checkCommand. excute then routes that line to a report from RunTimeStatus, ConfigReader or the
 * store chosen through InsertFactory.
 */
package com.lanmedex.telnet;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.store.InsertFactory;
import com.lanmedex.store.StoreType;
import com.lanmedex.util.LogUtil;

import command.CommandHelper;
import command.CommandManager;
import command.CommandUnit;

import other.TelnetD;

public class Telnet {
	/**
	 * Created when Telnet is initialized, so its constructor adds the help entries before
	 * startTelnet runs.
	 */
	static Runstatus runStatus = new Runstatus();
	public  void startTelnet(){
		int telnetPort = ConfigReader.TELNET_PORT;
		int maxConns = 10;
		int clientTimeout = 30000;
		String userName = ConfigReader.TELNET_USER_NAME;
		String passWord = ConfigReader.TELNET_PASSWORD;
		String logPath = "";
		String prompt = "mgsa>";
		// A port of zero or less turns the console off.
		if (telnetPort > 0) {
			CommandManager.register(runStatus);			
			TelnetD td = TelnetD.createTelnetD(telnetPort, maxConns,
					clientTimeout, userName, passWord);
			TelnetD.setLogPath(logPath);
			td.setPrompt(prompt);
			td.start();
			LogUtil.info("telnet server start");
		}


	}
	
	
	/**
	 * Handles the "show ..." console commands. checkCommand stores the matched command in the
	 * field command, and excute reads that value later.
	 */
	public static class Runstatus  extends CommandUnit{
		String[] cmdList = {"show config","show protocol","show analyse","show mongo","show hdfs","show es","show receive","show connect","show total"};
		
		public Runstatus(){
			 this.registerHelp();
		}

		
		@Override
		public boolean checkCommand(String cmd) {
			// Case is ignored but the text must otherwise match exactly: "SHOW Receive" matches,
			// "show  receive" does not. The text is stored as typed.
			for(int i=0;i<cmdList.length;i++){
				if(cmd.equalsIgnoreCase(cmdList[i])){
					command = cmd;
					return true;
				}
			}
			if(cmd.equals("you")){
				command = cmd;
				return true;
			}
			return false;
		}

		@Override
		public String excute() {
			// excute also compares ignoring case, so a command stored in any case still reaches
			// its report.
			String excuteCmd = command;
			if(excuteCmd.equalsIgnoreCase("show config")){
				return ConfigReader.getConfigInfo();
			}else if(excuteCmd.equalsIgnoreCase("show protocol")){
				return RunTimeStatus.getProtocolStatus();
			}
			else if(excuteCmd.equalsIgnoreCase("show analyse")){
				return RunTimeStatus.getAnalyseStatus();
			}else if(excuteCmd.equalsIgnoreCase("show mongo")){
				return InsertFactory.getFactory(StoreType.MONGODB).getStatus();
			}
			else if(excuteCmd.equalsIgnoreCase("show es")){
				return InsertFactory.getFactory(StoreType.ES).getStatus();
			}else if(excuteCmd.equalsIgnoreCase("show hdfs")){
				return InsertFactory.getFactory(StoreType.HDFS).getStatus();
			}else if(excuteCmd.equalsIgnoreCase("show receive")){
				return RunTimeStatus.getReceiveStatus();
			}else if(excuteCmd.equalsIgnoreCase("show connect")){
				return RunTimeStatus.getConnectStatus();
			}else if(excuteCmd.equalsIgnoreCase("show total")){
				return RunTimeStatus.getTotalStatus();
			}
			
			// Any stored command with no branch above yields an empty reply.
			return "";
		}


		@Override
		public String excuteAll() {
			// Runs only the single stored command, the same as excute.
			return this.excute();
		}
		@Override
		public String[] getCommandList() {
			return this.cmdList;
		}
		@Override
		public String help() {
			return "show help";
		}
		@Override
		public  void registerHelp(){
			// Keys mirror cmdList so each listed command has a help line.
			CommandHelper.addHelp("show config", "show mgsa config");
			CommandHelper.addHelp("show protocol", "show all receive protocols");
			CommandHelper.addHelp("show analyse", "list analyses tables");
			CommandHelper.addHelp("show mongo", "show mongo store");
			CommandHelper.addHelp("show hdfs", "show hdfs store");
			CommandHelper.addHelp("show es", "show elasticsearch store");
			CommandHelper.addHelp("show receive", "show receive status");
			CommandHelper.addHelp("show connect", "show connect status");
			CommandHelper.addHelp("show total", "show receive, send and lost counts of each protocol");
			
		}
	}

}

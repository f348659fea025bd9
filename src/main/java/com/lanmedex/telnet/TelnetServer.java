/*
 * Starts a telnet console and answers status commands from one registered command unit. The
 * console only starts when the configured port is positive. startTelnet registers the shared
 * static Runstatus instance with CommandManager before it creates and starts TelnetD, so its
 * commands are in place once clients connect. Runstatus works in two steps. First, checkCommand
 * matches the typed word and records it in the inherited command field. Then excute reads that
 * field and builds a text reply from RunTimeStatus counters, ConfigReader output or a live thread
 * snapshot.
 */
package com.lanmedex.telnet;

import com.lanmedex.config.ConfigReader;

import command.CommandHelper;
import command.CommandManager;
import command.CommandUnit;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import other.TelnetD;

public class TelnetServer {
	/**
	 * One instance is created when the class loads, and its constructor registers help text, so
	 * help entries exist before startTelnet runs.
	 */
	static Runstatus thread_status = new Runstatus();
	private static Logger logger = Logger.getLogger(TelnetServer.class);
	public void startTelnet(){
	//Configuration
		int telnetPort = ConfigReader.TELNET_PORT;
		int maxConns = 10;
		int clientTimeout = 30000;
		String userName = ConfigReader.TELNET_USER_NAME;
		String passWord = ConfigReader.TELNET_PASSWORD;
		String logPath = "";
		String prompt = "mgsa>";
		// A port of zero or below leaves the console off: nothing is registered and no listener
		// starts.
		if(telnetPort > 0){
			CommandManager.register(thread_status);
			TelnetD td = TelnetD.createTelnetD(telnetPort,maxConns,clientTimeout,userName,passWord);
			TelnetD.setLogPath(logPath);
			td.setPrompt(prompt);
			td.start();
			logger.info("telnet server start");
		}
	}
	public static class Runstatus extends CommandUnit{
		public Runstatus(){
			registerHelp();
		}
		/**
		 * checkCommand matches these words case-insensitively, and getCommandList returns them.
		 * The word "you" is also accepted but is not in this list.
		 */
		String cmdList[] = new String[]{"status","receivestat","stockingstat","threadstat","config","analysethread","dnsinsertthread","httpinsertthread","ctinsertthread"};
		/**
		 * On a match, this returns true and stores the typed spelling in command, so excute must
		 * follow a successful checkCommand. On no match, command keeps its previous value. Only
		 * "you" is compared case-sensitively, so "YOU" is rejected.
		 */
		@Override
		public boolean checkCommand(String cmd) {
			for(int i=0; i<cmdList.length; i++){
				if(cmd.equalsIgnoreCase(cmdList[i])){
					command = cmd;
					return true;
				}
			}
			if(cmd.equals("you")){
				command = cmd;
				return true;
			}else{
				return false;
			}
		}
		@Override
		public String excute() {
			// Reads the word saved by the last checkCommand. Every branch uses equalsIgnoreCase,
			// so "Status" and "status" take the same path.
			String excuteCmd = command;
			if(excuteCmd.equalsIgnoreCase("status")){
				StringBuilder sb = new StringBuilder();
				sb.setLength(0);
				sb.append(RunTimeStatus.getReceiveStatus());
				sb.append(RunTimeStatus.getAnalyseStatus());
				sb.append(RunTimeStatus.getBufferStatus());
				return sb.toString();
			}else if(excuteCmd.equalsIgnoreCase("threadstat")){
				StringBuffer sb = new StringBuffer();
				// getAllStackTraces gives a snapshot of the live threads. The traces are ignored;
				// only name, state and id are printed, one tab-separated row per thread ending in
				// CRLF, in map iteration order.
				Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
				sb.append("ThreadName" + "\t" + "ThreadState" + "\t" + "ThreadID" + "\r\n");
				Iterator<Map.Entry<Thread, StackTraceElement[]>> it = map.entrySet().iterator();
				Thread t = null;
				while (it.hasNext()) {
					Map.Entry<Thread, StackTraceElement[]> entry = it.next();
					 t = entry.getKey();
					sb.append(t.getName() + "\t" + (t.getState().toString()) + "\t" + (t.getId()) + "\r\n");
				}
				return sb.toString();
			}else if(excuteCmd.equalsIgnoreCase("analysethread")){
				StringBuffer sb = new StringBuffer();
				Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
				sb.append("ThreadName" + "\t" + "ThreadState" + "\t" + "ThreadID" + "\r\n");
				Iterator<Map.Entry<Thread, StackTraceElement[]>> it = map.entrySet().iterator();
				Thread t = null;
				while (it.hasNext()) {
					Map.Entry<Thread, StackTraceElement[]> entry = it.next();
					 t = entry.getKey();
					 // Keeps threads whose name contains the marker anywhere, so a name such as
					 // "analyseInsertThread-2" matches. The three branches below differ only in
					 // the marker they look for.
					 if(t.getName().contains("analyseInsertThread")){
						 sb.append(t.getName() + "\t" + (t.getState().toString()) + "\t" + (t.getId()) + "\r\n");
					 }
				}
				return sb.toString();
			}else if(excuteCmd.equalsIgnoreCase("dnsinsertthread")){
				StringBuffer sb = new StringBuffer();
				Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
				sb.append("ThreadName" + "\t" + "ThreadState" + "\t" + "ThreadID" + "\r\n");
				Iterator<Map.Entry<Thread, StackTraceElement[]>> it = map.entrySet().iterator();
				Thread t = null;
				while (it.hasNext()) {
					Map.Entry<Thread, StackTraceElement[]> entry = it.next();
					 t = entry.getKey();
					 if(t.getName().contains("dns_StockThread")){
						 sb.append(t.getName() + "\t" + (t.getState().toString()) + "\t" + (t.getId()) + "\r\n");
					 }
				}
				return sb.toString();
			}else if(excuteCmd.equalsIgnoreCase("httpinsertthread")){
				StringBuffer sb = new StringBuffer();
				Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
				sb.append("ThreadName" + "\t" + "ThreadState" + "\t" + "ThreadID" + "\r\n");
				Iterator<Map.Entry<Thread, StackTraceElement[]>> it = map.entrySet().iterator();
				Thread t = null;
				while (it.hasNext()) {
					Map.Entry<Thread, StackTraceElement[]> entry = it.next();
					 t = entry.getKey();
					 if(t.getName().contains("http_StockThread")){
						 sb.append(t.getName() + "\t" + (t.getState().toString()) + "\t" + (t.getId()) + "\r\n");
					 }
				}
				return sb.toString();
			}
			else if(excuteCmd.equalsIgnoreCase("ctinsertthread")){
				StringBuffer sb = new StringBuffer();
				Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
				sb.append("ThreadName" + "\t" + "ThreadState" + "\t" + "ThreadID" + "\r\n");
				Iterator<Map.Entry<Thread, StackTraceElement[]>> it = map.entrySet().iterator();
				Thread t = null;
				while (it.hasNext()) {
					Map.Entry<Thread, StackTraceElement[]> entry = it.next();
					 t = entry.getKey();
					 if(t.getName().contains("c_t_StockThread")){
						 sb.append(t.getName() + "\t" + (t.getState().toString()) + "\t" + (t.getId()) + "\r\n");
					 }
				}
				return sb.toString();
			}
			else if(excuteCmd.equalsIgnoreCase("receivestat")){
				return RunTimeStatus.getReceiveStatus();
			}else if(excuteCmd.equalsIgnoreCase("stockingstat")){
				return RunTimeStatus.getAnalyseStatus();
			}else if(excuteCmd.equalsIgnoreCase("config")){
				return ConfigReader.getConfigInfo();
			
			}else if(excuteCmd.equalsIgnoreCase("you")){
				// Builds a fixed-width table. The label is left-aligned in 4 columns, pps is
				// right-aligned in 8, and the packet and over counts take 20 each. For example, a
				// dns rate of 1234 prints as "dns " followed by "    1234". A four-character label
				// such as "http" fills its column, so only the next column's padding separates it
				// from the rate.
				StringBuffer sb = new StringBuffer();
				sb.append(String.format("%-4s", "")).append(String.format("%8s", "pps")).append(String.format("%20s", "packets")).append(String.format("%20s", "over")).append("\r\n");
				sb.append(String.format("%-4s", "tlv")).append(String.format("%8s", RunTimeStatus.rev_pps)).append(String.format("%20s", RunTimeStatus.revPackets.get())).append(String.format("%20s", "")).append("\r\n");
				sb.append(String.format("%-4s", "c_t")).append(String.format("%8s", RunTimeStatus.c_t_pps)).append(String.format("%20s", RunTimeStatus.c_tPackets.get())).append(String.format("%20s", RunTimeStatus.C_T_OVER)).append("\r\n");
				sb.append(String.format("%-4s", "http")).append(String.format("%8s", RunTimeStatus.http_pps)).append(String.format("%20s", RunTimeStatus.httpPackets.get())).append(String.format("%20s", RunTimeStatus.HTTP_OVER.get())).append("\r\n");
				sb.append(String.format("%-4s", "dns")).append(String.format("%8s", RunTimeStatus.dns_pps)).append(String.format("%20s", RunTimeStatus.dnsPackets.get())).append(String.format("%20s", RunTimeStatus.DNS_OVER.get())).append("\r\n").append("\r\n");
				sb.append(String.format("%-12s", "")).append(String.format("%8s", "ppm")).append(String.format("%20s", "packets")).append("\r\n");
				return sb.toString();
			}
			else{
				return "";
			}
		}

		@Override
		public String excuteAll() {
			// Runs the single command saved by checkCommand; nothing here iterates over cmdList.
			return this.excute();
		}
		@Override
		public String[] getCommandList() {
			return this.cmdList;
		}
		@Override
		public String help() {
			return "Show Running Status : ";
		}
		/**
		 * Called from the constructor. Help entries are added for four of the nine listed
		 * commands, so the other five have no help text here.
		 */
		@Override
		public void registerHelp() {
			CommandHelper.addHelp("status", "Show Status");
			CommandHelper.addHelp("receivestat", "Show received stat");
			CommandHelper.addHelp("stockingstat", "Show stocked count and size");
			CommandHelper.addHelp("threadstat", "Show thread status");
		}
	}
}

package com.lanmedex.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class TYPE {
	public static String json2Base(String json){
		BASE64Encoder encoder = new BASE64Encoder();
		// Uses the platform default charset both ways, so both ends must share it.
		return encoder.encode(json.getBytes());
	}
	
	public static String base2Json(String base64) throws IOException{
		BASE64Decoder decoder = new BASE64Decoder();
		byte[] tempBytes = decoder.decodeBuffer(base64);
		return new String(tempBytes);
	}
	
	public static String getJsonField(String json){
		JSONObject jo = JSONObject.parseObject(json);
		// Prints and returns the "tn" value, null when absent.
		System.out.println(jo.get("tn"));
		return jo.getString("tn");
	}
	public static void main(String[] args){
		System.out.println(json2Base("testbase"));
	}
}

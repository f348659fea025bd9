/*
 * Converts between JSON text and MIME Base64, whose encoder breaks output into lines of at most 76
 * characters. It also reads and prints the "tn" string of a JSON object.
 */
package com.lanmedex.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Base64;

public class TYPE {
	public static String json2Base(String json){
		Base64.Encoder encoder = Base64.getMimeEncoder();
		return encoder.encodeToString(json.getBytes());
	}
	
	public static String base2Json(String base64) throws IOException{
		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[] tempBytes = decoder.decode(base64);
		return new String(tempBytes);
	}
	
	public static String getJsonField(String json){
		JSONObject jo = JSONObject.parseObject(json);
		System.out.println(jo.get("tn"));
		return jo.getString("tn");
	}
	public static void main(String[] args){
		System.out.println(json2Base("testbase"));
	}
}

/*
 * Holds a table's name, version and root FieldNode, which Xml2Table fills. It turns these into
 * Oracle and MySQL create-table statements, an Elasticsearch mapping keyed by table name, and
 * background Mongo indexes. Both SQL generators read only the root's direct children and drop
 * fields whose type code has no column type.
 */
package com.lanmedex.util;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class SimpleTable {
    private String tableName;
    private FieldNode tableNode = new FieldNode(null);
    private String version;    

    public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public FieldNode getFieldNode(){
        return tableNode;
    }

    public String createOracleTable() {
        StringBuilder sb = new StringBuilder();

        sb.append("create table ").append(tableName).append("(");
        // Needs at least one field of a mapped type: with no fields the list is null, and with no
        // column written the trailing-comma removal finds no comma.
        List<FieldNode> nodes = tableNode.getChildNodes();
        for (FieldNode node : nodes) {
            String type = FieldType.oracleTypes.get(node.getFieldType());
            // A field of an unmapped type, such as a nested field or a date, is no column here.
            if(type==null){
            	continue;
            }
            sb.append(node.getFieldName() + " ");
            sb.append(type).append("(").append(node.getFieldLength()).append("),");
            
        }
        // Drops the last comma and closes the list. For example, id (type 1, length 10) and name
        // (type 3, length 20) in table t give "create table t(id NUMBER(10),name VARCHAR2(20))".
        sb.deleteCharAt(sb.lastIndexOf(",")).append(")");

        return sb.toString();
    }

    public String createMysqlTable() {
        StringBuilder sb = new StringBuilder();

        sb.append("create table ").append(tableName).append("(");
        List<FieldNode> nodes = tableNode.getChildNodes();
        for (FieldNode node : nodes) {
            String type = FieldType.mysqlTypes.get(node.getFieldType());
            if(type==null){
            	continue;
            }
            sb.append(node.getFieldName() + " ");
            // Every mapped type but double gets a length, e.g. "age int(4),"; MySQL takes a
            // double's length only together with its decimals.
            sb.append(type);
            if(node.getFieldType()!=4){
            	sb.append("(").append(node.getFieldLength()).append(")");
            }
            sb.append(",");

        }
        sb.deleteCharAt(sb.lastIndexOf(",")).append(")");

        return sb.toString();
    }
    
	public String createESMapping() {
		JSONObject jo = new JSONObject();
		// For a table with fields, the result has the form {"tableName":{"properties":{...}}}.
		jo.put(this.tableName, tableNode.getESJson());
		return jo.toJSONString();
	}

    @Override
	public String toString() {
    	JSONObject jo = new JSONObject();
    	jo.put("version", version);
    	jo.put("tableName", tableName);
    	jo.put("tableNode", tableNode.getJSON());
		return jo.toJSONString();
	}

	/**
	 * Builds one ascending background index per indexed leaf path. The loop sits inside the try,
	 * so the first failure prints a message and skips the remaining indexes.
	 */
	public void preMongoIndex(MongoDatabase database){
    	
    	MongoCollection<Document> collection = database.getCollection(tableName);
    	
    	List<String> indexes = this.getMongoIndexes();
    	try{
    		for(String index:indexes){
    			Document indexDoc = new Document(index,1);
    			
    			collection.createIndex(indexDoc,new IndexOptions().background(true));
    		}
    	}catch(Exception e){
    		System.out.println("Create Mongo Index ERROR, tableName["+tableName+"]"+e.getMessage());
    	}
    }
    
    // strips the leading "." left by the root node's empty prefix
    private List<String> getMongoIndexes(){
    	List<String> indexes = new ArrayList<String>();
    	for(String index:tableNode.getIndexes()){
    		indexes.add(index.substring(1));
    	}
    	return indexes;
    }
}

/*
 * Represents one field of a table schema as a tree node. The root, which has no father, stands for
 * the table; its children are top-level fields, with nested fields hanging below them. The tree is
 * rendered three ways, all recursively: getJSON gives a full dump, getESJson an Elasticsearch
 * mapping, and getIndexes the dotted paths of leaf fields marked for indexing.
 */
package com.lanmedex.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FieldNode {
    private String fieldName = "first";
    private int fieldLength=0;
    private int index=0;
    private int fieldType=0;
    private FieldNode fatherNode;
    /**
     * Null until the first addChildNode call, so getChildNodes may return null; the other methods
     * test for this.
     */
    private List<FieldNode> childNodes;
    
    
    public FieldNode(FieldNode fatherNode)
    {
        super();
        this.fatherNode = fatherNode;
    }

    public FieldNode getFatherNode() {
		return fatherNode;
	}



	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public int getFieldLength() {
		return fieldLength;
	}
	public void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public int getFieldType() {
		return fieldType;
	}
	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}
    public List<FieldNode> getChildNodes() {
        return childNodes;
    }
    
    public void addChildNode(FieldNode node){
        if(childNodes==null){
            childNodes = new ArrayList<FieldNode>();
            
        }
        childNodes.add(node);
    }
    
    public boolean hasChildNode(){
        if(childNodes==null||childNodes.isEmpty())
            return false;
        
        return true;
    }
    
    public int getChildCount(){
        if(childNodes==null||childNodes.isEmpty())
            return 0;
        return childNodes.size();
    }
    
    
    /**
     * 以json格式获取field相关信息，包括name字段、type字段、length字段、index字段和inner，inner是一个由其所有子结点组成的json数组，如果当前结点没有子结点，那么inner则不存在
     * @return
     */
    public JSONObject getJSON(){
        JSONObject jo = new JSONObject();
        jo.put("name", fieldName);
        jo.put("type", fieldType);
        jo.put("length", fieldLength);
        jo.put("index", index);
        // The "inner" array appears only after a child has been added, so it is never empty.
        if(childNodes!=null){
            JSONArray ja = new JSONArray();
            for(FieldNode fieldNode:childNodes){
                ja.add(fieldNode.getJSON());
            }
            jo.put("inner", ja);
            return jo;
        }
        
        
        
        return jo;
    }
    
    /**
     * 返回将索引数据结构组装成Elasticsearch数据类型的json结构，所有未在类型映射表中的类型，type标签对应的值均为"null"
     * @return
     */
    public JSONObject getESJson(){
        // A leaf maps its type code through FieldType.esTypes: 3 gives {"type":"string"}, and an
        // unmapped 0 gives {"type":"null"}. A node with children becomes
        // {"properties":{childName:childMapping,...}}, and its own type is ignored.
        if(childNodes==null||childNodes.isEmpty()){
            JSONObject typeJo = new JSONObject();
            String type = FieldType.esTypes.get(fieldType);
            if(type==null){
                //如果es中没有存在该类型
                type = "null";
            }
            
            typeJo.put("type", type);
            return typeJo;
        }
        else{
            
            JSONObject jo = new JSONObject();
            JSONObject jo1 = new JSONObject();
            for(FieldNode fieldNode:childNodes){
                jo1.put(fieldNode.getFieldName(), fieldNode.getESJson());
            }
            jo.put("properties", jo1);
            return jo;
        }
        
    }
    
    @Override
    public String toString(){
        return getJSON().toJSONString();
    }
    
    /**
     * Prefixes each child path with this node's name and a dot, with the root contributing an
     * empty name. Only leaves with index 1 yield a path; an inner node's index is ignored.
     * Example: a root with leaf a (index 1) and a node b holding leaf c (index 1) gives [".a",
     * ".b.c"].
     */
    public List<String> getIndexes(){
        String preIndex = fieldName;
        if(fatherNode==null)
            preIndex = "";
            
        List<String> indexes = new ArrayList<String>();
        if(childNodes!=null&&!childNodes.isEmpty()){
            for(FieldNode fieldNode:childNodes){
                for(String nextIndex:fieldNode.getIndexes()){
                    indexes.add(preIndex
                            + "."
                            + nextIndex);
                }
            }
            return indexes;
        }
        
        if(index==1){
            indexes.add(preIndex);
        }
        return indexes;
    }
    
}

/*
 * Reads a table definition XML file into a SimpleTable. The table name comes from the file name,
 * the version from the first version element, and the fields from nested field elements, which
 * recursive parseField calls turn into a FieldNode tree. A missing file, or an XML, IO or
 * parser-setup error, yields null after a printed message.
 */
package com.lanmedex.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Xml2Table {
    public SimpleTable readConfig(String filePath) {
        SimpleTable simpleTable = new SimpleTable();
        File xmlFile = new File(filePath);
        if (!xmlFile.exists()) {
            return null;
        }

        /**
         * step1: get tableName
         */
        String tableName = getNameAndSetMapping(xmlFile.getName());
        // The table name is the file name up to and including its last underscore, plus "lua"; for
        // example, "order_1001.xml" gives "order_lua". With no underscore the name is just "lua".
        simpleTable.setTableName(tableName);

        /**
         * step2: get field info
         */
        Element element = null;
        // 获得DocumentBuilder
        DocumentBuilder documentBuilder = null;
        // 获得DocumentBuilderFactory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // 禁止解析外部实体
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // If the parser does not support one of these features, setFeature throws
            // ParserConfigurationException and readConfig returns null.
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);

            // 实例化一个DocumentBuilder
            documentBuilder = dbf.newDocumentBuilder();

            // 解析XML文件
            Document document = documentBuilder.parse(xmlFile);
            // 获得根节点
            element = document.getDocumentElement();
            /**
             * get version info
             */
            Node versionNode = element.getElementsByTagName("version").item(0);
            // The file must contain a version element. Otherwise item(0) is null, and the
            // resulting NullPointerException is not among the exceptions caught below.
            simpleTable.setVersion(versionNode.getTextContent());

            FieldNode tableNode = simpleTable.getFieldNode();
            //从table元素中分离出所有field元素
            NodeList fields = element.getElementsByTagName("field");
            // Only elements named exactly "field" match, which are the first-level fields, because
            // deeper levels are named field2, field3 and so on.
            int len = fields.getLength();
            for (int i = 0; i < len; i++) {
                Node node = fields.item(i);
                parseField(node, tableNode, 1);
            }

        }
        catch (SAXException e) {
            System.out.println(xmlFile.getName() + "xml parse error," + e.getMessage());
            return null;
        }
        catch (IOException e) {
            System.out.println("xml file IO Error," + e.getMessage());
            return null;
        }
        catch (ParserConfigurationException e) {
            System.out.println("init xml parser failed, " + e.getMessage());
            return null;
        }
        return simpleTable;
    }

    /**
     * Child elements use the prefix "field" at depth 1 and "field" plus the depth below that. For
     * example, depth 2 reads field2name, field2length, field2Type and field2Index and recurses
     * into field3 elements; other children, including whitespace text, are ignored.
     */
    private void parseField(Node field, FieldNode fieldNode, int dept) {
        NodeList nodes = field.getChildNodes();
        String suffix = "";
        if (1 < dept) {
            suffix += dept;
        }
        String prefix = "field" + suffix;
        FieldNode innerNode = new FieldNode(fieldNode);

        int len = nodes.getLength();
        for (int i = 0; i < len; i++) {
            Node node = nodes.item(i);
            String nodeName = node.getNodeName();
            if (nodeName.equals(prefix + "name")) {
                innerNode.setFieldName(node.getTextContent());
            }
            else if (nodeName.equals(prefix + "length")) {
                // Non-numeric text throws NumberFormatException, which readConfig does not catch.
                innerNode.setFieldLength(Integer.parseInt(node.getTextContent()));
            }
            else if (nodeName.equals(prefix + "Type")) {
                innerNode.setFieldType(Integer.parseInt(node.getTextContent()));
            }
            else if (nodeName.equals(prefix + "Index")) {
                innerNode.setIndex(Integer.parseInt(node.getTextContent()));
            }
            else if (nodeName.equals("field" + (dept + 1))) {
                //递归
                parseField(node, innerNode, dept + 1);
            }
        }

        // The node is attached after all its children have been parsed. A field without a name
        // element keeps the default name "first".
        fieldNode.addChildNode(innerNode);
    }

    /**
     * 获取XML对应的mysql表名，并假设xml文件名格式为"XXX_eventid.xml"
     * @param fileName xml文件名
     * @return 表名XXX_lua
     */
    private String getNameAndSetMapping(String fileName) {
        return fileName.substring(0, fileName.lastIndexOf("_") + 1)
                + "lua";
    }
}

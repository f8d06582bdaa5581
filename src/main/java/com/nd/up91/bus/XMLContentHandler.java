/*
 * Collects Version objects from an XML document in which each item element holds child elements
 * such as versionCode, versionName and ex1. startElement opens a new Version at each item and
 * records the current tag, characters adds that tag's text to tagText and passes the running total
 * to the matching setter, and endElement adds the finished item to the list. getVersions returns
 * null until startDocument has run.
 */
package com.nd.up91.bus;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLContentHandler extends DefaultHandler {
	
	protected static String CodeKey = "versionCode";
	protected static String NameKey = "versionName";
	protected static String TitleKey = "versionTitle";
	protected static String MsgKey = "versionMsg";
	protected static String Ex1Key = "ex1";
	protected static String Ex2Key = "ex2";
	protected static String Ex3Key = "ex3";
	protected static String Root="root";
	protected static String Item = "item"; 

	
	//用于保存解析到的版本信息
	private List<Version> versions = null;
	private Version curVersion = null;
	private String tagName = null;
	private String tagText = "";
	
	public List<Version> getVersions()
	{
		return versions;
	}
	
	@Override
	public void startDocument() throws SAXException {
		// 文档开始解析时，会触发这个方法
		versions = new ArrayList<Version>();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// 读到标签中的内容时；一段文本可能分几次读到，每次都接在已读到的部分后面
		if (tagName != null) {
			// Because each call passes the text read so far, the last setter call for a tag leaves
			// its full text.
			String data = tagText + new String(ch, start, length);
			tagText = data;
			// These tags must sit inside an item, since curVersion is null outside one.
			if (tagName.equals(CodeKey)) {
				curVersion.setVersionCode(data);
			}else if(tagName.equals(NameKey))
			{
				curVersion.setVersionName(data);
			}else if(tagName.equals(TitleKey))
			{
				curVersion.setVersionTitle(data);
			}else if(tagName.equals(MsgKey))
			{
				curVersion.setVersionMsg(data);
			}else if(tagName.equals(Ex1Key))
			{
				curVersion.setEx1(data);
			}else if(tagName.equals(Ex2Key))
			{
				curVersion.setEx2(data);
			}else if(tagName.equals(Ex3Key))
			{
				curVersion.setEx3(data);
			}
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// 每遇到一个开始标签，会触发这个方法
		if (localName.equals(Item)) {
			//初始化一个Version
			curVersion = new Version();
		}
		// Matching uses localName, which SAX fills in when the parser is namespace-aware.
		this.tagName = localName;
		this.tagText = "";
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// 遇到结束标签时，会触发这个方法
		if (localName.equals(Item)) {
			versions.add(curVersion);
			curVersion = null;
		}
		// Clearing the tag keeps whitespace between elements out of any field.
		this.tagName = null;
	}
}

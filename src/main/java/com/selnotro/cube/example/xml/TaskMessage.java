/*
 * Holds one task message (begin date, end date, info text) and loads lists of them from the
 * task_messages.xml asset. Loading uses either a streaming SAX parse delegated to
 * TaskMessageSAXHandler or a JDOM tree walk. Both loaders open the asset themselves, catch every
 * exception, and close the stream in finally. toString prints both dates as yyyy-MM-dd and ends
 * with a newline, so a printed list shows one message per line.
 */
package com.selnotro.cube.example.xml;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 
 * 任务消息
 * 
 */
public class TaskMessage {

	/**
	 * Shared by toString and the JDOM loader; SimpleDateFormat keeps internal state, so this
	 * static instance must not be used from two threads at once.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	public TaskMessage(Date beginDate, Date endDate, String taskInfo) {
		super();
		this.beginDate = beginDate;
		this.endDate = endDate;
		this.taskInfo = taskInfo;
	}

	public TaskMessage() {
		super();
	}

	/** 任务开始时间 */
	public Date beginDate;

	/** 任务结束时间 */
	public Date endDate;

	/** 任务信息 */
	public String taskInfo;

	@Override
	public String toString() {
		// Throws NullPointerException if either date is unset, as after the no-argument
		// constructor.
		return dateFormat.format(beginDate) + " -- "
				+ dateFormat.format(endDate) + "--" + taskInfo + "\n";
	}

	/**
	 * 从xml文件中解析任务消息列表,使用SAX.
	 */
	public static ArrayList<TaskMessage> assembleLatestTaskMsgsBySAX(Context cxt) {
		ArrayList<TaskMessage> taskMsgs = new ArrayList<TaskMessage>();
		InputStream messageXML = null;
		try {
			// SAX解析
			messageXML = getTaskMessageXMLInputStream(cxt);
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX fill in localName, which the handler matches on; with
			// it off, localName may arrive empty and no tag would match.
			saxFactory.setNamespaceAware(true);
			SAXParser parser = saxFactory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			TaskMessageSAXHandler handler = new TaskMessageSAXHandler();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(messageXML));
			// Reached only if parsing finished; on any exception the empty list created above is
			// returned, not the handler's partial result.
			taskMsgs = handler.getResult();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// If opening the asset threw, messageXML is still null; the resulting
				// NullPointerException is caught and printed here.
				messageXML.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return taskMsgs;

	}

	/**
	 * 使用jdom第三方包,解析xml内容
	 */
	public static ArrayList<TaskMessage> assembleLatestTaskMsgsByJdom(Context cxt) {

		ArrayList<TaskMessage> taskMsgs = new ArrayList<TaskMessage>();
		InputStream messageXML = null;
		try {
			// jdom解析
			messageXML = getTaskMessageXMLInputStream(cxt);
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(messageXML);
			Element root = doc.getRootElement();
			// Expects root > messages > message elements, each with start-date, end-date and info
			// children. A missing child throws NullPointerException, which ends the loop and
			// returns the messages built so far.
			Element messagesElement = root.getChild("messages");
			List messageList = messagesElement.getChildren("message");
			for (int i = 0; i < messageList.size(); i++) {

				Element messageElement = (Element) messageList.get(i);
				String beginDateStr = messageElement.getChild("start-date")
						.getValue().trim();
				String endDateStr = messageElement.getChild("end-date")
						.getValue().trim();

				StringBuffer infoBuf = new StringBuffer();
				// Each line of info is trimmed and the lines are rejoined with newlines, dropping
				// indentation: for example, "\n  a\n  b\n" trims to "a\n  b", splits into "a" and
				// "  b", and becomes "a\nb".
				String[] splitInfoArr = messageElement.getChild("info")
						.getValue().trim().split("\n");

				for (int j = 0; j < splitInfoArr.length; j++) {
					infoBuf.append(splitInfoArr[j].trim());
					if (j < splitInfoArr.length - 1)
						infoBuf.append("\n");
				}

				// A date not in yyyy-MM-dd form throws ParseException, which also stops the loop
				// and keeps the earlier messages.
				Date beginDate = dateFormat.parse(beginDateStr);
				Date endDate = (dateFormat.parse(endDateStr));

				taskMsgs.add(new TaskMessage(beginDate, endDate,
						infoBuf.toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				messageXML.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return taskMsgs;
	}

	/**
	 * 任务消息.xml文件的文件流, 读取assets中的task_messages.xml
	 */
	private static InputStream getTaskMessageXMLInputStream(Context context)
			throws IOException {
		return context.getAssets().open("task_messages.xml");
	}

}

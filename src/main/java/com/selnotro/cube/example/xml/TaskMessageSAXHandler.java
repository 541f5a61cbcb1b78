/*
 * Collects TaskMessage objects during a SAX parse. startElement creates a fresh message or text
 * buffer for each known tag and pushes every tag name on a stack. characters appends trimmed text
 * to the buffer for the tag on top of the stack. endElement of a message parses the buffered dates
 * and adds the message. getResult returns the list once parsing is done.
 */
package com.selnotro.cube.example.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TaskMessageSAXHandler extends DefaultHandler {
	private static final String messageTag = "message";
	private static final String infoTag = "info";
	private static final String startDateTag = "start-date";
	private static final String endDateTag = "end-date";
	private TaskMessage msg;
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private StringBuffer infoBuff;
	private StringBuffer startDateBuff;
	private StringBuffer endDateBuff;

	/**
	 * The top of the stack is the innermost open element, so text inside nested or unknown tags
	 * never reaches a date or info buffer.
	 */
	private Stack<String> tags = new Stack<String>();

	private ArrayList<TaskMessage> msgs = new ArrayList<TaskMessage>();

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
		if (localName.equals(messageTag)) {
			msg = new TaskMessage();
		} else if (localName.equals(startDateTag)) {
			startDateBuff = new StringBuffer();
		} else if (localName.equals(endDateTag)) {
			endDateBuff = new StringBuffer();
		} else if (localName.equals(infoTag)) {
			infoBuff = new StringBuffer();
		}
		tags.push(localName);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// A message is added only when its end tag arrives, after all of its child text has been
		// buffered.
		if (localName.equals(messageTag)) {
			try {
				// If a date fails to parse, the message is left out.
				msg.beginDate = dateFormat.parse(startDateBuff.toString());
				msg.endDate = dateFormat.parse(endDateBuff.toString());

				msg.taskInfo = infoBuff.toString();
				msgs.add(msg);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Popped for every element, matching the push in startElement, so the stack stays
		// balanced.
		tags.pop();
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		String tag = tags.peek();

		if (tag.equals(startDateTag)) {
			// Each chunk is trimmed before it is appended, and SAX may split one text node across
			// several calls; if "a b" arrives as "a " and "b", the buffer holds "ab".
			startDateBuff = startDateBuff.append(new String(ch, start, length)
					.trim());
		} else if (tag.equals(endDateTag)) {
			endDateBuff = endDateBuff
					.append(new String(ch, start, length).trim());
		} else if (tag.equals(infoTag)) {
			// Info text loses its line breaks and indentation at chunk edges here, unlike the JDOM
			// loader, which keeps a newline between lines.
			infoBuff.append(new String(ch, start, length).trim());

		}
	}

	public ArrayList<TaskMessage> getResult() {
		return msgs;
	}

}

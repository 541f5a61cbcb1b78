/*
 * Compares the JDOM and SAX readers of the shipped task messages. It also checks that the SAX
 * handler drops a message whose start date cannot be parsed while keeping the message after it.
 */
package com.selnotro.cube.example.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskMessageTest {

	@Test
	public void bothParsersReadTheShippedMessages() {
		ArrayList<TaskMessage> jdom = TaskMessage.assembleLatestTaskMsgsByJdom(RuntimeEnvironment.getApplication());
		ArrayList<TaskMessage> sax = TaskMessage.assembleLatestTaskMsgsBySAX(RuntimeEnvironment.getApplication());
		assertEquals(2, jdom.size());
		assertEquals("2013-05-01 -- 2013-05-03--航班保障任务\n检查登机口设备\n", jdom.get(0).toString());
		assertEquals(2, sax.size());
		// For the first message, SAX output is compared field by field, and only the first line of
		// taskInfo is checked. The second message is compared as a whole string.
		assertEquals(jdom.get(0).beginDate, sax.get(0).beginDate);
		assertEquals("航班保障任务", sax.get(0).taskInfo.split("\n")[0]);
		assertEquals(jdom.get(1).toString(), sax.get(1).toString());
	}

	@Test
	public void saxLeavesOutAMessageWhoseDateDoesNotParse() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness is set before the parser is created. The handler is fed an inline
		// document whose first start date is not numeric, so only the second message ends up in
		// the result.
		factory.setNamespaceAware(true);
		TaskMessageSAXHandler handler = new TaskMessageSAXHandler();
		factory.newSAXParser().parse(new ByteArrayInputStream(("<root><messages><message><start-date>五月一日</start-date>"
				+ "<end-date>2013-05-03</end-date><info>巡检</info></message><message><start-date>2013-05-04</start-date>"
				+ "<end-date>2013-05-10</end-date><info>检修</info></message></messages></root>").getBytes("UTF-8")), handler);
		assertEquals("[2013-05-04 -- 2013-05-10--检修\n]", handler.getResult().toString());
	}
}

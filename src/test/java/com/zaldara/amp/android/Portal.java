/*
 * Starts one StubServer per JVM. The HTTP port is taken from amp.portal.base and the XMPP port
 * from amp.xmpp.port, and get() reads the server's answers so tests can compare them.
 */
package com.zaldara.amp.android;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;

import stubserver.StubServer;

/**
 * Starts the server stand-in once per run on the ports that the settings (surefire's system
 * properties) point the program at.
 */
public final class Portal {

	private static StubServer server;

	/**
	 * Synchronized so that concurrent first calls start only one server; every later call returns
	 * that same server.
	 */
	public static synchronized StubServer start() {
		if (server == null) {
			server = StubServer.start(URI.create(System.getProperty("amp.portal.base")).getPort(),
					Integer.getInteger("amp.xmpp.port"));
		}
		return server;
	}

	/** What the stand-in answers to a GET of the path. */
	public static String get(String path) {
		try (InputStream in = new URL(System.getProperty("amp.portal.base") + path).openStream()) {
			// The \A delimiter makes Scanner return the whole stream as one token. Any failure,
			// including an empty body, becomes an AssertionError.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}

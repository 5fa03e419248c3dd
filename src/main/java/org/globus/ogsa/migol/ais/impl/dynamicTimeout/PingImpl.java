package org.globus.ogsa.migol.ais.impl.dynamicTimeout;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class PingImpl implements Ping {
	/**
	 * Both fields are overwritten by every getPingTime call, so concurrent calls on one instance
	 * share them.
	 */
	int port = 80; // default Tomcat port
	long value = -1;

	static class Target {
	    InetSocketAddress address;
	    SocketChannel channel;
	    Exception failure;

	    long connectStart;
	    long connectFinish = 0;

	    Target(String host, int port) {
	    	try {
				address = new InetSocketAddress(InetAddress.getByName(host), port);
			} catch (IOException x) {
				// An unresolvable host leaves address null, so the connect below fails and
				// getPingTime returns -1.
				failure = x;
			}
	    }
	}

	public long getPingTime(String host, int tomcat_port) {
		port = tomcat_port;
        Target t = new Target(host, port);

		SocketChannel sc = null;

		try {

			sc = SocketChannel.open();
			// blocking: the connect returns when the connection is established
			sc.configureBlocking(true);
			// Measures only the TCP connect, in milliseconds. In blocking mode finishConnect
			// returns true at once after a successful connect.
			t.connectStart = System.currentTimeMillis();
			sc.connect(t.address);
			t.channel = sc;

            if(sc.finishConnect()) {
                t.connectFinish = System.currentTimeMillis();
                value = t.connectFinish-t.connectStart;
            }
		} catch (Exception e) {
			System.out.println(host + " is not avaible!");
			// -1 means unreachable, not a time; callers must not use it as a duration.
			return -1;
		} finally {
			if (sc != null) {
				try {
					sc.close();
				} catch (IOException e) {
				}
			}
		}

		if (value == 0)
			value = 1; // a very fast node may report a ping of 0, which would
			// lead to an extremely small timeout because we calculate with the
			// largest ping, so we make sure there is a minimum ping time

		return value;

	}

}

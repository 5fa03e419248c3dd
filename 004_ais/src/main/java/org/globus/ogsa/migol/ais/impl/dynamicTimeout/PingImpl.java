package org.globus.ogsa.migol.ais.impl.dynamicTimeout;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class PingImpl implements Ping {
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
			sc.configureBlocking(false);
			sc.connect(t.address);
			t.channel = sc;
			t.connectStart = System.currentTimeMillis();

            if(sc.finishConnect()) {
                t.connectFinish = System.currentTimeMillis();
                sc.close();
                value = t.connectFinish-t.connectStart;
            }
		} catch (Exception e) {
			System.out.println(host + " is not avaible!");
			return -1;
		}

		if (value == 0)
			value = 1; // a very fast node may report a ping of 0, which would
			// lead to an extremely small timeout because we calculate with the
			// largest ping, so we make sure there is a minimum ping time

		return value;

	}

}

// Stand-in for the GT4 Java WS Core class of this name: the host and port the stand-in container serves on.
package org.globus.wsrf.container;

import java.io.IOException;
import java.net.URL;

public class ServiceHost {

    /**
     * These are fixed defaults here, changed only through setHostAndPort, whereas GT4 takes them
     * from the running container.
     */
    private static String host = "127.0.0.1";
    private static int port = 8080;

    static void setHostAndPort(String host, int port) {
        ServiceHost.host = host;
        ServiceHost.port = port;
    }

    public static String getHost() throws IOException {
        return host;
    }

    public static int getPort() {
        return port;
    }

    /** the base URL of the deployed services, e.g. http://host:port/wsrf/services/ */
    public static URL getBaseURL() throws IOException {
        return new URL("http", host, port, ServiceContainer.SERVICES_PATH);
    }
}

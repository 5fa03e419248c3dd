// Stand-in for the GT4 Java WS Core class of this name: the stand-in container's base directory.
package org.globus.wsrf.config;

public class ContainerConfig {

    private static String baseDirectory = System.getProperty("user.dir");

    public static String getBaseDirectory() {
        return baseDirectory;
    }
}

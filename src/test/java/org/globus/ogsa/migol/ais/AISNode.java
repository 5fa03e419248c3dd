/*
 * Starts an AIS container as a child JVM for tests and blocks until its log reports start-up. The
 * command uses the running JVM, the compiled classes plus the dependency list in target/classpath,
 * and an H2 base directory in a fresh temporary folder. Settings that start with -D go to the JVM,
 * and the rest follow the container's port and deployment arguments. All output goes to
 * target/nodes/node-PORT.log. url and aisUrl derive endpoints from the port, and stop ends the
 * process and waits for it.
 */
package org.globus.ogsa.migol.ais;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An AIS node for the tests: a container process started as bin/globus-start-container does, on a
 * loopback port, with its own database directory.
 */
public class AISNode {

    public final int port;
    private final Process process;
    private final File log;

    /**
     * @param deployment the deployment file, e.g. etc/deploy-jgroups.wsdd
     * @param settings   AIS settings as name=value, and -Dname=value for the node's JVM
     */
    public AISNode(int port, String deployment, String... settings) throws Exception {
        this.port = port;
        File db = Files.createTempDirectory("ais-node").toFile();
        log = new File("target/nodes/node-" + port + ".log");
        log.getParentFile().mkdirs();
        String classpath = "target/classes" + File.pathSeparator
            + new String(Files.readAllBytes(new File("target/classpath").toPath())).trim();
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
            "-Dh2.baseDir=" + db));
        List<String> arguments = new ArrayList<String>();
        for (String setting : settings) {
            (setting.startsWith("-D") ? command : arguments).add(setting);
        }
        command.addAll(Arrays.asList("-cp", classpath, "org.globus.wsrf.container.ServiceContainer",
            "-p", String.valueOf(port), "-d", deployment));
        command.addAll(arguments);
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log every 200 ms for up to 60 s; a node that exits, or that has not reported
        // start-up by the deadline, fails with the log's path.
        long deadline = System.currentTimeMillis() + 60000;
        while (!new String(Files.readAllBytes(log.toPath())).contains("Container started")) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("node " + port + " did not start, see " + log);
            }
            Thread.sleep(200);
        }
    }

    public String url(String service) {
        return "http://127.0.0.1:" + port + "/wsrf/services/" + service;
    }

    public String aisUrl() {
        return url("migol/AIS-WSRP");
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /**
     * Binds port 0 so the system picks an unused port, then closes the socket and returns the
     * number for the caller to bind.
     */
    public static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}

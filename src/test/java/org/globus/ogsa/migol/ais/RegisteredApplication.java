package org.globus.ogsa.migol.ais;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * An application container as stubs/etc/deploy-registered-application.wsdd deploys it (a Monitorable service
 * and a MigrationService, each registered at the AIS by its AISRegistrationProvider): the deployment and
 * its registration files are copied below target/ with the given AIS nodes as AIS locations.
 */
public class RegisteredApplication {

    /** @param migrationState the registrationState of the MigrationService */
    public static AISNode start(String migrationState, AISNode... ais) throws Exception {
        int port = AISNode.freePort();
        // One directory per HTTP port, so several applications started in one run do not overwrite
        // each other's files.
        String dir = "target/nodes/application-" + port;
        new File(dir).mkdirs();
        // The Monitorable service always registers as active; only the MigrationService takes the
        // given state.
        copy("etc/ais-registration.xml", dir + "/ais-registration.xml", "active", ais);
        copy("stubs/etc/migration-registration.xml", dir + "/migration-registration.xml", migrationState, ais);
        // The deployment is pointed at the copies, so the files under stubs/ and etc/ stay
        // unchanged.
        String deployment = read("stubs/etc/deploy-registered-application.wsdd")
            .replace("etc/ais-registration.xml", dir + "/ais-registration.xml")
            .replace("stubs/etc/migration-registration.xml", dir + "/migration-registration.xml");
        Files.write(Paths.get(dir, "deploy.wsdd"), deployment.getBytes());
        return new AISNode(port, dir + "/deploy.wsdd");
    }

    private static void copy(String from, String to, String state, AISNode... ais) throws Exception {
        String locations = "";
        for (AISNode node : ais) {
            locations += "<aisLocation useGsi=\"false\">" + node.aisUrl() + "</aisLocation>";
        }
        // (?s) lets . span line breaks, and the greedy .* runs from the first <aisLocation to the
        // last </aisLocation>. All existing locations become one block with one entry per node;
        // with no nodes they are removed.
        String text = read(from).replaceAll("(?s)<aisLocation.*</aisLocation>", locations)
            .replace("registrationState=\"active\"", "registrationState=\"" + state + "\"");
        Files.write(Paths.get(to), text.getBytes());
    }

    private static String read(String file) throws Exception {
        // Decoded with the platform's default charset.
        return new String(Files.readAllBytes(Paths.get(file)));
    }
}

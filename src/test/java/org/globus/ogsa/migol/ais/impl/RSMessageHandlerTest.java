package org.globus.ogsa.migol.ais.impl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.globus.ogsa.migol.ais.impl.dataManagement.DataManagerReadOnly;
import org.globus.ogsa.migol.ais.stubs.MessageArguments;
import org.globus.ogsa.migol.ais.stubs.Rtr;
import org.globus.ogsa.migol.ais.stubs.TokenMessage;

/**
 * The token's messages at node 2 of a ring: handled in message id order, a gap asked for with a
 * retransmission request, requested messages put back on the token.
 */
public class RSMessageHandlerTest extends TestCase {

    /**
     * Builds a message of node 1 whose id also fills the third field. Its arguments are the user
     * name followed by four fixed values.
     */
    private static TokenMessage message(int messageId, String operation, String user) {
        return new TokenMessage(messageId, 1, messageId, operation,
            new MessageArguments(new Object[] {user, "hash", "email", "5", ""}));
    }

    public void testOrderingAndRetransmission() throws Exception {
        // The config is copied with its database path turned into a named in-memory database that
        // stays open while the JVM runs, so the test never touches the database directory.
        File config = File.createTempFile("hibernate", ".cfg.xml");
        config.deleteOnExit();
        Files.write(config.toPath(), new String(Files.readAllBytes(new File("etc/hibernate.cfg.xml").toPath()))
            .replace("./db/ais", "mem:rs;DB_CLOSE_DELAY=-1").getBytes());
        RSMessageHandler handler = new RSMessageHandler(2, 1000, config.getPath());
        DataManagerReadOnly data = handler.getDataManagerReadOnly();

        // node 1's messages 3 and 2 come first, without 1: nothing is handled, 1 is asked for
        List<Rtr> rtr = new ArrayList<Rtr>();
        handler.addMessages(new ArrayList<TokenMessage>(Arrays.asList(
            message(3, "addUser", "carol"), message(2, "deleteUser", "bob"))), rtr);
        handler.handleMessages(rtr);
        // A request holds the asking node first, then the missing id: node 2 asks for message 1.
        assertEquals(Arrays.asList(new Rtr(new int[] {2, 1})), rtr);
        // Message 3 must wait while 1 is missing, even though 2 and 3 are both there.
        assertNull(data.getUser("carol"));

        // message 1 comes: 1, 2, 3 are handled in this order (bob added, then deleted)
        rtr.clear();
        handler.addMessages(new ArrayList<TokenMessage>(Arrays.asList(message(1, "addUser", "bob"))), rtr);
        handler.handleMessages(rtr);
        assertTrue(rtr.isEmpty());
        // Bob is gone only because 1 ran before 2; handled as they arrived, 2 would delete nothing
        // and 1 would leave bob in.
        assertNull(data.getUser("bob"));
        assertNotNull(data.getUser("carol"));

        // a message without arguments fails to apply, the next one is handled
        rtr.clear();
        // Message 4 has null arguments; its failure must not block message 5 behind it.
        handler.addMessages(new ArrayList<TokenMessage>(Arrays.asList(
            new TokenMessage(4, 1, 4, "deleteUser", null), message(5, "addUser", "dave"))), rtr);
        handler.handleMessages(rtr);
        assertNotNull(data.getUser("dave"));

        // node 3 asks for 1 and 2: both go back on the token, sent by node 2; node 2's own request is dropped
        List<TokenMessage> token = new ArrayList<TokenMessage>();
        // Node 2's own request for message 9 gets no answer; only node 3's requests are served.
        rtr.addAll(Arrays.asList(new Rtr(new int[] {2, 9}), new Rtr(new int[] {3, 1}), new Rtr(new int[] {3, 2})));
        handler.addMessages(token, rtr);
        assertTrue(rtr.isEmpty());
        assertEquals(2, token.size());
        // Resent in the order asked for, and the sender becomes node 2, the node that resends
        // them, not node 1.
        assertEquals(Integer.valueOf(1), token.get(0).getMessageId());
        assertEquals("deleteUser", token.get(1).getOperation());
        assertEquals(Integer.valueOf(2), token.get(1).getSenderId());
    }
}

/*
 * JPA entity for a queued message, kept in table messages with messageId as primary key and its
 * argument list stored as a large object. Argument arrays are copied into a fresh ArrayList on the
 * way in, and getArguments returns a new array on the way out, so callers never hold the stored
 * list. fromTokenMessage turns a web-service TokenMessage into an entity, and isValid and toString
 * read the same fields for checks and logging.
 */
package org.globus.ogsa.migol.ais.impl.dataManagement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.globus.ogsa.migol.ais.stubs.TokenMessage;

/**
 * This class represents the messages that can be stored in the queues.
 * Besides the getter and setter methods there are also some utility-methods that allow easy conversion.
 */
@Entity
@Table(name = "messages")
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private int senderId;
    /**
     * messageId, not id, is the primary key here, so two messages with the same messageId map to
     * the same row.
     */
    @Id
    @Column(name = "message_id")
    private int messageId;

    @Column(name = "action")
    private String operation;
    /**
     * Persisted as a large object; null means the message has no arguments.
     */
    @Lob
    private ArrayList arguments;

    /**
     * arguments must be non-null, because Arrays.asList on a null array throws
     * NullPointerException.
     */
    public Message(int id, int senderId, int messageId, String operation, Object[] arguments) {

        this.id = id;
        this.senderId = senderId;
        this.messageId = messageId;
        this.operation = operation;
        this.arguments = new ArrayList(Arrays.asList(arguments));
    }

    /**
     * senderId stays at its default 0 here, while the constructors without id set it to -1.
     */
    public Message(int id, int messageId, String operation, Object[] arguments) {
        this.id = id;
        this.messageId = messageId;
        this.operation = operation;
        this.arguments = new ArrayList(Arrays.asList(arguments));
    }

    public Message(int messageId, String operation) {
        this.messageId = messageId;
        this.senderId = -1;
        this.operation = operation;
        this.arguments = null;
    }

    public Message(int messageId, String operation, Object[] arguments) {
        this.messageId = messageId;
        this.senderId = -1;
        this.operation = operation;
        this.arguments = new ArrayList(Arrays.asList(arguments));
    }

    public Message() {
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Object[] getArguments() {
        // A null list gives an empty array, so callers can loop without a null check.
        return arguments == null ? new Object[0] : arguments.toArray();
    }

    public void setArguments(Object[] arguments) {
        this.arguments = new ArrayList(Arrays.asList(arguments));
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public boolean isValid() {
        if (operation != null) {
            return true;
        }
        return false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Only non-null stub fields are copied, and absent ones keep the no-arg defaults; for example,
     * a TokenMessage with only an operation gives id 0, senderId 0, messageId 0 and no arguments.
     */
    public static Message fromTokenMessage(TokenMessage msg) {
        Message message = new Message();

        // Copy values over
        if (msg.getId() !=null) {
            message.setId(msg.getId());
        }
        if (msg.getSenderId() !=null) {
            message.setSenderId(msg.getSenderId());
        }
        if (msg.getMessageId() !=null) {
            message.setMessageId(msg.getMessageId());
        }
        if (msg.getOperation() !=null) {
            message.setOperation(msg.getOperation());
        }
        if (msg.getArguments() != null) {
            message.setArguments(msg.getArguments().getMessageArgument());
        }
        return message;
    }

    public String toString() {
        String s = "Senderid: " + getSenderId() +
                " MessageId: " + getMessageId() +
                " Operation: " + getOperation() +
                " Arguments: ";
        Object[] a = getArguments();
        // Each argument is followed by one space, so arguments a and b print as "a b ".
        for (int i = 0; i < a.length; i++) {
            s = s + a[i]+" ";
        }
        return s;
    }
}

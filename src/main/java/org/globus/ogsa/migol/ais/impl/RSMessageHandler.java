/*
 * Applies replicated operations (user and service registry changes) to a local Hibernate store, in
 * the order given by sequence numbers carried on a circulating token. A local caller goes through
 * executeOperation, which applies the change at once and queues it as a new message in the store.
 * addMessages then numbers the queued messages, puts them on the token and on the received list,
 * and answers retransmission requests. handleMessages applies received messages strictly in
 * sequence and asks for retransmission of gaps, and waitForToken blocks on the replicationResult
 * monitor until handleMessages records the caller's message. The receivedMessages list serves as
 * the lock that keeps these three paths from interleaving.
 */
package org.globus.ogsa.migol.ais.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.ogsa.migol.ais.exception.AISException;
import org.globus.ogsa.migol.ais.impl.dataManagement.DataManagerReadOnly;
import org.globus.ogsa.migol.ais.impl.dataManagement.HibernateDataManager;
import org.globus.ogsa.migol.ais.impl.dataManagement.Message;
import org.globus.ogsa.migol.ais.impl.dataManagement.NewMessage;
import org.globus.ogsa.migol.ais.impl.dataManagement.Service;
import org.globus.ogsa.migol.ais.impl.dataManagement.User;
import org.globus.ogsa.migol.ais.stubs.MessageArguments;
import org.globus.ogsa.migol.ais.stubs.Rtr;
import org.globus.ogsa.migol.ais.stubs.TokenMessage;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;

/**
 * Thread safe message handling
 */
public final class RSMessageHandler implements MessageHandler {

  private static final Log log =
      LogFactory.getLog(RSMessageHandler.class.getName());
  /**
   * Set by init to the most recently constructed handler, and null before any construction.
   */
  private static RSMessageHandler currentMessageHandler = null;

  public static RSMessageHandler getCurrentMessageHandler() {
    return currentMessageHandler;
  }

  /**
   * Only read and written through getState and setState.
   */
  private ReplicationServerImpl.AisState state = ReplicationServerImpl.AisState.STATE_NOSTATE;
  private String[] activeNodes;
  private String[] allNodes;

  /**
   * Compared with message sender ids to tell this node's own messages from others' messages, and
   * written as the requester in every Rtr entry this node creates.
   */
  private int myId = 0; //setting value in constructor
  /**
   * Highest sequence number applied in order, so the next expected message is myAru+1. For
   * example, with myAru 5, message 6 is applied, message 4 is dropped as already received, and
   * message 8 signals a gap.
   */
  private int myAru = 0;
  private int myTokenSequence = 0;
  private int myRingId = 0;
  /**
   * Next sequence number to stamp on a local new message. init starts it at myAru+1, addMessages
   * increments it once per message, and updateRtrList uses it as its upper bound.
   */
  private int myMessageSequence = 1;

  /**
   * Token messages waiting to be applied in order. Besides being a synchronized list, it is the
   * lock that addMessages, handleMessages and executeOperation hold for their compound steps.
   */
  private List<TokenMessage> receivedMessages = Collections
      .synchronizedList(new ArrayList<TokenMessage>());

  /**
   * Holds the messages, that are handled at and received from this node
   */
  private Map<Integer, Object> myHandledMessages = new ConcurrentHashMap<Integer, Object>();
  /**
   * Holds the messages, that are handled at all nodes
   */

  private Map<Integer, Object> allHandledMessages = new ConcurrentHashMap<Integer, Object>();

  /**
   * Holds users, services, committed messages (by sequence number) and queued new messages.
   */
  private HibernateDataManager dataManager;

  /**
   * Milliseconds, because it is compared with differences of System.currentTimeMillis().
   */
  private long waitForTokenTimeOut;
  /**
   * Monitor only, never reassigned: handleMessages calls notifyAll on it after recording a message
   * in allHandledMessages, and waitForToken waits on it.
   */
  private volatile Object replicationResult = new Object();

  /**
   * The int timeout is widened to long; init then restores the sequence state from the store.
   */
  public RSMessageHandler(int nodeId, int waitForTokenTimeOut, String hibernateConfig) {
    this.myId = nodeId;
    this.waitForTokenTimeOut = waitForTokenTimeOut;
    dataManager = new HibernateDataManager(hibernateConfig);
    init();
  }

  /**
   * Resumes from the highest committed message id so a restarted node continues its sequence. If
   * that lookup throws, myAru stays 0 and numbering restarts at 1. Example: a stored maximum of 12
   * gives myAru 12 and a next local sequence of 13.
   */
  private void init() {
    myAru = 0;
    try {
      myAru = dataManager.getMaxMessageId();
    } catch (AISException e) {
      log.error(e);
    }
    myMessageSequence = myAru + 1;
    currentMessageHandler = this;

  }


  /**
   * Real message handling
   * Within this method a local action has to be performed according to the content (operation and its arguments) of the message
   *
   * @param message
   */
  public void handleMessage(Message message) throws AISException {
    log.debug("ID: " + this.myId + " HANDLE message: " + message);

    //do not override existing array
    Object[] args = new Object[message.getArguments().length];
    System.arraycopy(message.getArguments(), 0, args, 0, message.getArguments().length);

    // Independent ifs compared by operation name. An unknown operation changes nothing, but it is
    // still recorded as handled below. Argument 0 is always the key: user name or service guid.
    if (message.getOperation()
        .equals("addUser")) {
      // When argument 4 is null, the caught exception leaves this one-byte default in place, so
      // the user is still added.
      byte[] credential = new byte[1];
      try {
        credential = ((String) args[4]).getBytes();
      }catch (NullPointerException e){ //wird gethrowt wenn die  credential null ist, da kann ganz seelig ignoriert werden
      }
      // Argument 3 is parsed as an int; a non-numeric value throws an unchecked
      // NumberFormatException out of this method.
      User user = new User((String) args[0],
              (String) args[1], (String) args[2], Integer.parseInt((String) args[3]),
              credential);
      dataManager.addUser(user);
    }
    if (message.getOperation()
            .equals("updateUserCredentials")) {
      User user = dataManager.getUser((String) args[0]);
      if (user == null) {
        throw new AISException("user not registered");
      }
      user.setCredentials(((String) args[4]).getBytes());
      dataManager.updateUser(user);
    }
    if (message.getOperation()
            .equals("deleteUser")) {
      dataManager.removeUser((String) args[0]);
    }
    if (message.getOperation()
        .equals("registerService")) {
      Service service = new Service((String) args[0],
          (String) args[1], (String) args[2], (String) args[3],
          (GridServiceObject) args[4]);
      dataManager.addService(service);
    }
    if (message.getOperation()
        .equals("changeService")) {
      // changeService uses argument 0 as the guid, argument 3 as an optional new status and
      // argument 4 as the new gso.
      String guid = (String) args[0];
      String status = (String) args[3];
      GridServiceObject gso = (GridServiceObject) args[4];
      Service service = dataManager.getService(guid);
      if (service == null) {
        throw new AISException("No registered service");
      }
      // The version check only runs when the new gso carries a guid. Otherwise only the status can
      // change.
      if (gso.getGuid() != null) {
          int oldVersion = Integer.parseInt(service.getGso().getVersion());
          int newVersion = Integer.parseInt(gso.getVersion());
          // The originating node must submit the stored version and bumps it itself, while other
          // nodes require exactly stored+1. Example: with stored version 3, the sender accepts
          // version 3 and stores 4, and a receiver still at 3 accepts only 4.
          if (message.getSenderId() == this.myId){
              if (oldVersion != newVersion) {
                  String msg = "ID: " + this.myId + ", Version of new gso (version " + newVersion + ") is wrong, Version must be " + oldVersion + ", you must get the current gso.";
                  log.error(msg);
                  throw new AISException(msg);
              }
              gso.setVersion("" + (oldVersion+1));
          }else{
            if (oldVersion + 1 != newVersion) {
              String msg = "ID: " + this.myId + ", Version of new gso (version " + newVersion + ") is wrong, Version must be " + oldVersion + ", you must get the current gso.";
              log.error(msg);
              throw new AISException(msg);
            }
          }
        service.setGso(gso);
      }
      // A null or empty status leaves both the service status and the gso state unchanged.
      if (status != null && status.length() > 0) {
        service.setStatus(status);
        service.getGso()
            .setState(status);
      }
      dataManager.updateService(service);
    }
    if (message.getOperation()
        .equals("unregisterService")) {
      dataManager.removeService((String) args[0]);
    }
    // Reached only if no branch threw, so an operation that failed is not recorded as handled
    // here.
    myHandledMessages.put(message.getId(), message);
    log.info("handleMessage: " + message.getOperation() + " successfully");
  }


  /**
   * Add new and retransmitted messages to token and to received list
   * and add own new messages to token
   *
   * @param tokenMessages
   * @param rtr
   */
  public void addMessages(List<TokenMessage> tokenMessages,
      List<Rtr> rtr) {
    // Holding this lock keeps executeOperation from inserting a new message between the store read
    // below and the marking it does under the same lock.
    synchronized (receivedMessages) {
      try {
        // Incoming token messages are queued so that handleMessages applies them in sequence
        // order.
        receivedMessages.addAll(tokenMessages);

        //add new message
        List newLocalMessages = dataManager.getNewMessagesSorted();
        log.debug("Found " + (newLocalMessages != null ? newLocalMessages.size() : 0) + " in local AIS (id: " + this.myId + ")");
        Iterator i = newLocalMessages.iterator();
        while (i.hasNext()) {
          NewMessage newMessage = (NewMessage) i.next();
          newMessage.setMessageId(myMessageSequence);
          newMessage.setSenderId(myId);
          log.debug("add message (id: " + this.myId + ") " + newMessage.getOperation() + " messageid=" + newMessage.getMessageId() + " id="+newMessage.getId()+" to token");
          TokenMessage tm = new TokenMessage();
          tm.setId(newMessage.getId());
          tm.setMessageId(newMessage.getMessageId());
          tm.setOperation(newMessage.getOperation());
          MessageArguments ma = new MessageArguments();
          ma.setMessageArgument(newMessage.getArguments());
          tm.setArguments(ma);
          tm.setSenderId(newMessage.getSenderId());
          tokenMessages.add(tm);
          receivedMessages.add(tm);
          myMessageSequence++;
        }
      }catch(Exception e){
        // Any failure here, including a null result from the store, is printed and the remaining
        // queued messages are not added in this call.
        e.printStackTrace();
      }
    }
      int reqSeq = -1;
      int requesterId = -1;

      // add requested messages from rtr to the token
      if (rtr.size() > 0 ) {
          log.info("RTR: " + rtr.size() + " requests for messages in rtr (id: " + this.myId + ")");
      }
      // Each Rtr element is [requesterId, sequence]. This node's own requests are dropped,
      // requests it can serve from committed messages go onto the token and are removed, and the
      // rest stay for other nodes. Every removal resets i to -1 so the scan restarts at index 0 of
      // the shifted list.
      for (int i = 0; i < rtr.size(); i++){
          Rtr r = rtr.get(i);
          int[] help = r.getRtrElement();
          reqSeq = help[1];
          requesterId = help[0];
          if (requesterId == this.myId) {
              rtr.remove(r);
              i = -1;
          }
          try {
              Message message = getMessage(reqSeq);
              if (message != null) {
                  log.info("RTR: add requested message (rtr) sequence number " + reqSeq + " to token (id: " + this.myId + ")");
                  // Marking this node as sender means the receiver treats the retransmitted copy
                  // as another node's message and applies it.
                  message.setSenderId(this.myId);
                  TokenMessage tm = new TokenMessage();
                  MessageArguments ma = new MessageArguments();
                  ma.setMessageArgument(message.getArguments());
                  tm.setArguments(ma);
                  tm.setId(message.getId());
                  tm.setMessageId(message.getMessageId());
                  tm.setOperation(message.getOperation());
                  tm.setSenderId(message.getSenderId());
                  tokenMessages.add(tm);
                  // remove retransmission request for received message
                  rtr.remove(r);
                  i = -1;
              }
          } catch (AISException e) {
              log.error("Could not add requested message " + reqSeq + " from RTR (id: " + this.myId + ").");
          }
      }
  }

  /**
   * Handling your own and received messages
   *
   * @param rtr Messages which were not received will be added to the retransmission list
   */
  public synchronized void handleMessages(List<Rtr> rtr) {

    boolean missingMessages = false;
    int smallestMissingId = -1;
        // Each pass sorts by sequence number and walks upward: stale entries are removed, the
        // entry equal to myAru+1 is applied, and a higher entry stops the pass as a gap. Example:
        // with myAru 4 and received [3,5,6,8], 3 is dropped, 5 and 6 are applied, 8 stops the
        // pass, and a request for 7 is added.
        while (!receivedMessages.isEmpty() && !missingMessages) {
            missingMessages = true;   // assume there might be missing messages

            log.debug("handle " + receivedMessages.size() + " received messages (id: " + this.myId + ")");
            synchronized (receivedMessages) {

                Collections.sort(receivedMessages, new Comparator<TokenMessage>() {
                    public int compare(TokenMessage m1, TokenMessage m2) {
                        // Subtracting the ids gives ascending sequence order.
                        return (m1.getMessageId().intValue()) - (m2.getMessageId().intValue());
                    }

                });

                Iterator<TokenMessage> i = receivedMessages.iterator();
                while (i.hasNext()) {
                    TokenMessage tm = i.next();
                    Message message = Message.fromTokenMessage(tm);
                    int mSeq = message.getMessageId();
                    if (smallestMissingId > mSeq || smallestMissingId == -1) {
                        smallestMissingId = mSeq;
                    }

                    log.debug("id:" + this.myId + " myAru:" + myAru + " mySeq:" + myMessageSequence + " messageSequence:" + mSeq + " handle message: " + message.toString());

                    //already received
                    if (mSeq < (myAru + 1)) {
                        log.debug("already received message: " + mSeq);
                        i.remove();
                        missingMessages = false;
                        continue;
                    }
                    // not the right message
                    if (mSeq != (myAru + 1)) {
                        missingMessages = true;
                        smallestMissingId = mSeq;
                        log.warn("MESSAGE missing: id:" + this.myId + " myAru:" + myAru + " myMessageSeq:" + myMessageSequence + " messageSequence:" + mSeq);
                        break;
                    }

                    // Own messages that came in through executeOperation were already applied
                    // there, so they are only recorded. Recording and notifying wake any
                    // waitForToken caller. If handleMessage throws, nothing is recorded, and that
                    // caller times out even though the sequence still advances.
                    if (message.getSenderId() == this.myId) {
                        message.setSenderId(message.getSenderId());
                        if (!myHandledMessages.containsKey(message.getId())) {
                            try {
                                log.info("Handle own message (id: " + this.myId + "): " + message);
                                handleMessage(message);
                                synchronized (replicationResult) {
                                    this.allHandledMessages.put(message.getId(), message);
                                    this.replicationResult.notifyAll();
                                }
                            } catch (Exception e) {
                                log.error("Error at Handle Message (id: " + this.myId + ")" + message.getMessageId());
                                log.error(e);
                            }

                        } else {
                            synchronized (replicationResult) {
                                this.allHandledMessages.put(message.getId(), message);
                                this.replicationResult.notifyAll();
                            }
                        }
                        log.debug("Move " + message.getOperation() + " messageId=" + message.getMessageId() + " from NewMessages to Messages ");
                        try {
                            // Moves the message from the queued new messages to the committed
                            // messages, where addMessages can find it for retransmission.
                            dataManager.addMessage(message);
                            log.debug("remove message for guid (id: " + this.myId + "): " + message.getId());
                            dataManager.removeNewMessage(message.getId());
                        } catch (AISException e) {
                            log.error("Error at Move Message (id: " + this.myId + ")" + message.getMessageId() + " from NewMessages to Messages");
                            log.error(e);
                        }
                    } else if (message.getSenderId() != myId) {
                        try {
                            log.info("Handle message (id: " + this.myId + ")" + message.getOperation() + " messageId=" + message.getMessageId());
                            handleMessage(message);
                            log.info("save message with messageId=" + message.getMessageId() + " in Messages");
                            dataManager.addMessage(message);
                        } catch (Exception e) {
                            log.error("Error at Handle Message (id: " + this.myId + ")" + message.getMessageId());
                            log.error(e);
                        }
                    }
                    // Because only the message equal to myAru+1 reaches this point, this always
                    // advances myAru by exactly one.
                    myAru = message.getMessageId();
                    log.debug("remove message with messageId=" + message.getMessageId() + " from received queue; new ARU:" + this.myAru + " (id: " + this.myId + ")");
                    i.remove();
                    missingMessages = false;
                }
            }
        }
        if ( missingMessages) {
            // Requests every sequence from myAru+1 up to, but not including, the first one present
            // after the gap.
            for (int i = myAru+1; i < smallestMissingId; i++) {
                log.info("add request for message " + i + " to rtr (id: " + this.myId + ")");
                int help[] = new int[2];
                help[0] = this.myId;
                help[1] = i;
                Rtr retReq = new Rtr();
                retReq.setRtrElement(help);
                rtr.add(retReq);
            }
        }
  }

  /**
   * Requests every sequence this node has numbered but not yet applied. Example: with myAru 10 and
   * myMessageSequence 13, it adds requests for 11 and 12; with no such gap, it adds nothing.
   */
  public void updateRtrList(List<Rtr> rtr) {
      int maxMessage = getMyMessageSequence();
      for (int i = myAru+1; i < maxMessage; i++){
          log.info("Add RTR for message id: " + i + " to rtr (id: " + this.myId + ", myARU: " + myAru + " )");
          int help[] = new int[2];
          help[0] = this.myId;
          help[1] = i;
          Rtr retReq = new Rtr();
          retReq.setRtrElement(help);
          rtr.add(retReq);
      }
  }

  /**
   * Method to get messageSequence if message is available
   *
   * @param messageSeq MessageId
   */
  private Message getMessage(int messageSeq) throws AISException {
    // Looks up a committed message by sequence number. addMessages treats null as cannot serve.
    return dataManager.getMessage(messageSeq);
  }

  public int getMyMessageSequence() {
    return myMessageSequence;
  }

  public void setMyMessageSequence(int myMessageSequence) {
    this.myMessageSequence = myMessageSequence;
  }

  /**
   * Returns the shared live list. As with any Collections.synchronizedList, iterating it requires
   * holding its lock.
   */
  public List<TokenMessage> getReceivedMessages() {
    return receivedMessages;
  }

  /**
   * The operation is applied locally first, so if it throws, nothing is queued. The queued
   * NewMessage is numbered later by addMessages, and the id it has after addNewMessage is the key
   * that handleMessages looks up.
   */
  public void executeOperation(String operation, Object[] arguments) throws AISException {
    log.info("add new message (id: " + this.myId + ")");
    Message msg = new Message(0,operation,arguments);
    msg.setSenderId(myId);
    handleMessage(msg);
    NewMessage newMessage = new NewMessage(0,0,operation,arguments);
    newMessage.setSenderId(myId);
    // the token thread takes the new message from the store: mark it handled before
    synchronized (receivedMessages) {
      dataManager.addNewMessage(newMessage);
      myHandledMessages.put(newMessage.getId(), newMessage);
    }
    log.info("handled message (id: " + this.myId + "); assigned id "+newMessage.getId());
   }

  /**
   * Same steps as the non-waiting variant, then blocks until the message returns on the token and
   * handleMessages records it. On timeout an AISException is thrown, but the local change has
   * already been applied and the message stays queued.
   */
  public void executeOperation(String operation, Object[] arguments, boolean waitForToken) throws AISException {
      log.debug("execute " + operation + " (id: " + this.myId + ")");
      if (waitForToken) {
          Message msg = new Message(0, operation, arguments);
          msg.setSenderId(myId);
          handleMessage(msg);
          NewMessage newMessage = new NewMessage(0, 0, operation, arguments);
          newMessage.setSenderId(myId);
          synchronized (receivedMessages) {
            dataManager.addNewMessage(newMessage);
            myHandledMessages.put(newMessage.getId(), newMessage);
          }
          waitForToken(newMessage.getId());
      } else
         executeOperation(operation, arguments);
  }


  /**
   * Exposes the store through its read-only interface.
   */
  public DataManagerReadOnly getDataManagerReadOnly() {
    return dataManager;
  }

    /**
     * Wait for <waitForTokenTimeOut> msec until a message is handled at all nodes.
     */
  private void waitForToken(Integer messageId) throws AISException {
    int counter = 0;
    log.debug("wait for token: timeout=" + waitForTokenTimeOut + " msec (id: " + this.myId + ")");
    long starttime = System.currentTimeMillis();
    // Waits only for the remaining time and re-checks after every wake, because notifyAll fires
    // for any handled message. Example: with a 5000 ms timeout and a wake at 1200 ms for another
    // message, it waits up to 3800 ms more. An interrupt restores the flag and leaves the loop,
    // and the check below then decides.
    synchronized (replicationResult) {
      while (!this.allHandledMessages.containsKey(messageId)
              && (System.currentTimeMillis()-starttime < waitForTokenTimeOut)) {
        try {
          long remaining = waitForTokenTimeOut - (System.currentTimeMillis() - starttime);
          if (remaining > 0) {
            this.replicationResult.wait(remaining);
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
        log.debug("woke up waitForToken Thread for messageId: " + messageId +
                " replication succesfull: " + this.allHandledMessages.containsKey(messageId) +
                " timeout: " + (System.currentTimeMillis()-starttime > waitForTokenTimeOut));
      }
    }
    // Throws if the message was not recorded before the timeout expired or the thread was
    // interrupted.
    if (!this.allHandledMessages.containsKey(messageId)) {
      log.error("TIMOUT: Wait for Token Timeout Occured (id: " + this.myId + ") waitForTokenTimeout: " + waitForTokenTimeOut);
      throw new AISException("Wait for Token Timeout Occured (id: " + this.myId +  ") waitForTokenTimeout: " + this.waitForTokenTimeOut);
    }
    log.debug("Replication of message: " + messageId + " successfull");
  }

  /**
   * Only logs; no state is released.
   */
  public void terminate() {
    log.debug("Terminate RSMessageHandler");
  }

  public String getState() { return state.toString(); }
  public void setState(ReplicationServerImpl.AisState state) { this.state = state; }
  /**
   * The node arrays are stored and returned as given, without copying.
   */
  public String[] getActiveNodes() { return activeNodes; }
  public void setActiveNodes(String[] activeNodes) { this.activeNodes = activeNodes;}
  public String[] getAllNodes() { return allNodes; }
  public void setAllNodes(String[] allNodes) { this.allNodes = allNodes; }
}

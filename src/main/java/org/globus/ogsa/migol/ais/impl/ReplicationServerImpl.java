/*
 * Runs one member of a ring of replication service nodes. A token carrying messages and
 * retransmission requests passes between the active nodes in ascending id order. A token timeout,
 * a failed send or a JOIN starts a reconfiguration: in GATHER each node sends JOINs with its view
 * of the active set and marks the peers whose view matches. The smallest-id node of a majority
 * partition that reaches consensus sends a COMMIT token round the ring and, when it returns,
 * starts a new regular token in OPERATIONAL. Incoming calls and timer callbacks share the node
 * lists, consensus maps and state, and change them under replicationServiceLock; outgoing calls
 * run asynchronously as CallServiceWork items. init must run after construction so the timer
 * manager exists before gathering starts.
 */
package org.globus.ogsa.migol.ais.impl;

import commonj.timers.Timer;
import commonj.timers.TimerListener;
import commonj.timers.TimerManager;
import commonj.work.Work;
import commonj.work.WorkEvent;
import commonj.work.WorkItem;
import commonj.work.WorkManager;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;

import org.apache.axis.MessageContext;
import org.apache.axis.client.Stub;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.AttributedURI;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.axis.util.Util;
import org.globus.gsi.gssapi.JaasGssUtil;
import org.globus.ogsa.migol.ais.impl.dataManagement.Message;
import org.globus.ogsa.migol.ais.impl.dynamicTimeout.DynamicTimeoutAdaptation;
import org.globus.ogsa.migol.ais.impl.dynamicTimeout.DynamicTimeoutAdaptationImpl;
import org.globus.ogsa.migol.ais.monitoring.Monitoring;
import org.globus.ogsa.migol.ais.stubs.ActiveNodes;
import org.globus.ogsa.migol.ais.stubs.AllNodes;
import org.globus.ogsa.migol.ais.stubs.NodeElement;
import org.globus.ogsa.migol.ais.stubs.ReplicationServerPortType;
import org.globus.ogsa.migol.ais.stubs.Rtr;
import org.globus.ogsa.migol.ais.stubs.TakeCommit;
import org.globus.ogsa.migol.ais.stubs.TakeCommitResponse;
import org.globus.ogsa.migol.ais.stubs.TakeJoin;
import org.globus.ogsa.migol.ais.stubs.TakeJoinResponse;
import org.globus.ogsa.migol.ais.stubs.TakeToken;
import org.globus.ogsa.migol.ais.stubs.TakeTokenResponse;
import org.globus.ogsa.migol.ais.stubs.TokenMessage;
import org.globus.ogsa.migol.ais.stubs.TokenStats;
import org.globus.ogsa.migol.ais.stubs.service.ReplicationServiceAddressingLocator;
import org.globus.ogsa.migol.ais.util.NodeElementComparator;
import org.globus.wsrf.Resource;
import org.globus.wsrf.ResourceContext;
import org.globus.wsrf.ResourceContextException;
import org.globus.wsrf.ResourceProperties;
import org.globus.wsrf.ResourceProperty;
import org.globus.wsrf.ResourcePropertySet;
import org.globus.wsrf.impl.ReflectionResourceProperty;
import org.globus.wsrf.impl.SimpleResourcePropertySet;

import org.globus.wsrf.security.Constants;
import org.globus.wsrf.utils.PerformanceLog;
import org.ietf.jgss.GSSCredential;

/**
 * Implementation of the Replication Service class
 */
public final class ReplicationServerImpl extends AbstractReplicationServerImpl implements Resource, ResourceProperties, ServiceLifecycle
{

  /**
   * Registers the Globus transport handlers once, when the class loads, before any service stub in
   * CallServiceWork is created.
   */
  static
  {
    // register transportation
    Util.registerTransport();
  }

  /**
   * Configuration shared by all instances; getAISConfiguration looks it up through JNDI on first
   * use and then reuses it.
   */
  private static AISConfig aisConfig;

  /**
   * Extra token timeout in ms granted per active node and per retransmission request in takeToken;
   * e.g. 4 nodes and 2 requests add 4*2*400 = 3200 ms.
   */
  private static final int TOLERANCE_PER_NODE = 400;

  private static final String VERSION = "2.0";

  /**
   * Lifecycle of a ring member: NOSTATE until the first JOIN or gather, GATHER while views are
   * exchanged, COMMIT while a commit token is outstanding, OPERATIONAL while the regular token
   * circulates.
   */
  public enum AisState
  {
    STATE_NOSTATE, STATE_OPERATIONAL, STATE_GATHER, STATE_COMMIT
  };

  /**
   * Keeps the active and all-node lists sorted; the order matters because isNodeSetEqual and
   * sendJoins compare views position by position.
   */
  private static final NodeElementComparator nodeElementCompartor = new NodeElementComparator();

  // declaration of all variables
  // timeouts
  public final long CONSENUS_CHECK_INTERVALL = 1000 * 60;

  /**
   * Time the node last entered OPERATIONAL; takeJoin dismisses a JOIN with an unchanged view
   * within activeNodeList.size() * 500 ms of this instant.
   */
  private long startOperationalState;

  /**
   * Time the node entered COMMIT; takeJoin abandons the commit once more than tokenTimeoutTime has
   * passed since then.
   */
  private long startCommitState;

  // logging
  private static Log log = LogFactory.getLog(ReplicationServerImpl.class.getName());

  /**
   * Times each takeToken call and each CallServiceWork run under a separate performance log
   * category.
   */
  private static PerformanceLog performanceLogger = new PerformanceLog(ReplicationServerImpl.class.getName() + ".performance");

  // List of nodeElements
  private int myId = 0;

  private int lastViewId = 0;

  /**
   * Every configured node, sorted; used for caller authorization, the majority test and rebuilding
   * the active set in ConsensusChecker.
   */
  private volatile List<NodeElement> allNodeList = Collections.synchronizedList(new ArrayList<NodeElement>());

  /**
   * Nodes currently taken as reachable, kept sorted; it defines the ring order that nextNode
   * follows.
   */
  private volatile List<NodeElement> activeNodeList = Collections.synchronizedList(new ArrayList<NodeElement>());

  /**
   * Handler for message sequences and pools; getMessageHandler fetches it lazily, and setState
   * tells it the state and the active nodes.
   */
  private static RSMessageHandler messageHandler;

  // locks
  private final ReentrantLock replicationServiceLock = new ReentrantLock();

  private final ReentrantLock gatherLock = new ReentrantLock();

  // timer and timer tasks
  private Timer tokenTimer = null;

  /**
   * Fires tokenTimeout if, after shiftToCommit, neither a commit nor a token arrives within
   * tokenTimeoutTime.
   */
  private Timer commitTokenTimer = null;

  /**
   * Token timeout in ms; configuration replaces this initial value, and with dynamic timeouts so
   * does each recomputation.
   */
  private long tokenTimeoutTime = 1000000;

  /**
   * Working value of the adaptive timeout; tokenTimeout doubles it, and it is copied into
   * tokenTimeoutTime only when dynamic adaptation is on.
   */
  private long dtaTokenTimeoutTime;

  /**
   * One-shot GATHER timeout scheduled by shiftToGather; on expiry consensTimeout drops the nodes
   * that did not agree and gathers again.
   */
  private Timer consensTimer = null;

  /**
   * Periodic ConsensusChecker timer created in init; cancelTimers leaves it alone and only destroy
   * cancels it.
   */
  private Timer consensusCheckTimer = null;

  /**
   * GATHER timeout in ms; configuration replaces it during initialization.
   */
  private long consensusTimeoutTime = 120000;

  /**
   * Maps a node id to whether that node has confirmed my current view; initConsensusMap resets it
   * so that only my own entry is true.
   */
  private volatile Map<Integer, Boolean> consensusMap = new ConcurrentHashMap<Integer, Boolean>();

  /**
   * Last view received in a JOIN from each sender id; sendJoins uses it to skip JOINs that bring
   * no news, and shiftToGather clears it.
   */
  private volatile Map<Integer, NodeElement[]> consensusViewMap = new ConcurrentHashMap<Integer, NodeElement[]>();

  /**
   * Last view sent in a JOIN to each node id; shiftToGather clears it.
   */
  private volatile Map<Integer, NodeElement[]> joinSendMap = new ConcurrentHashMap<Integer, NodeElement[]>();

  /**
   * Per node id, how many sendJoins passes skipped that node; more than 2 forces a send.
   */
  private volatile Map<Integer, Integer> repeatedJoinMap = new ConcurrentHashMap<Integer, Integer>();

  /**
   * Minimum time in ms that takeToken holds a token carrying no messages before passing it on.
   */
  private long tokenHoldTime = 0;

  /**
   * Current state; read through getState and written through setState, which also informs the
   * message handler.
   */
  private volatile AtomicReference<AisState> state = new AtomicReference<AisState>(AisState.STATE_NOSTATE);

  /**
   * Pause before CallServiceWork sends a REGULAR token that lacks messages or retransmission
   * requests.
   */
  private int takeTokenSleepTime = 0;

  /**
   * Pause in ms before each JOIN is sent by CallServiceWork.
   */
  private static int takeJoinSleepTime = 0;

  /**
   * Pause in ms before a FIRST_COMMIT is sent by CallServiceWork.
   */
  private static int commitTokenSleepTime = 0;

  /**
   * Computes the consensus and token timeouts when dynamic timeout adaptation is enabled.
   */
  private DynamicTimeoutAdaptation dta = new DynamicTimeoutAdaptationImpl();

  /**
   * Start of the current reconfiguration; takeCommitToken subtracts it to report the
   * reconfiguration time.
   */
  private long gatherStartTime = 0;

  /**
   * Count of completed reconfigurations; it is post-incremented, so tokenStats receives the count
   * from before the current one.
   */
  private int numberReconfiguration = 0;

  private boolean dynamicTimeoutAdaption = false;

  private boolean monitoring = false;

  /**
   * Container timer manager set in init; every timer of this class is scheduled on it, so init
   * must run before any gather or commit.
   */
  private TimerManager timerManager = null;

  /**
   * JOIN work items scheduled by sendJoins or sendAllJoins; waitForJoinWorkItems waits for them
   * and then clears the set.
   */
  private Set<WorkItem> pendingJoinSet = Collections.synchronizedSet(new HashSet<WorkItem>());

  /**
   * Statistics exposed as a resource property: timeouts, last round trip, message and
   * retransmission counts, and reconfiguration data.
   */
  private volatile TokenStats tokenStats = new TokenStats();

  /**
   * The resource property set.
   */
  private ResourcePropertySet propSet;

  /**
   * Fetched when the class loads and reused for https calls; if it is null, CallServiceWork
   * fetches it again before each https call.
   */
  private static GSSCredential systemCredential = getSystemCredential();

  /**
   * Container work manager that runs each CallServiceWork; getWorkManager looks it up lazily.
   */
  private static WorkManager wm = null;

  /**
   * Builds the resource properties and loads configuration; the timers are set up later, in init.
   */
  public ReplicationServerImpl()
  {
    inititialize();
  }

  /**
   * initialize variables
   */
  public void inititialize()
  {

    try
    {
      propSet = new SimpleResourcePropertySet(AISQNames.RP);
      // Each property reads its value by reflection through the matching getter (e.g.
      // "StateString" uses getStateString), so renaming those getters breaks the property.
      ResourceProperty idRP = new ReflectionResourceProperty(AISQNames.RP_ID, "MyId", this);
      ResourceProperty stateRP = new ReflectionResourceProperty(AISQNames.RP_State, "StateString", this);
      ResourceProperty activeNodesRP = new ReflectionResourceProperty(AISQNames.RP_ActiveNodes, "ActiveNodeVector", this);
      ResourceProperty allNodesRP = new ReflectionResourceProperty(AISQNames.RP_AllNodes, "AllNodeVector", this);
      ResourceProperty tokenStatsRP = new ReflectionResourceProperty(AISQNames.RP_TOKENSTAT, "TokenStats", this);
      propSet.add(idRP);
      propSet.add(stateRP);
      propSet.add(activeNodesRP);
      propSet.add(allNodesRP);
      propSet.add(tokenStatsRP);

    }
    catch (Exception e)
    {
      log.error("could not init resource properties " + e.getMessage());
    }

    try
    {
      // myId is the configured id parsed as an integer; a non-numeric value, or a null
      // configuration, ends initialization at the catch below with myId still 0.
      myId = Integer.parseInt(getAISConfiguration().getMyId());

      log.info("Version " + VERSION + " (WSRP) started");
      // active nodes at startup are all nodes!
      ArrayList<NodeElement> tmpNodes = aisConfig.getNodeElements();
      // Every configured node starts out active; the gather started in init then trims the set to
      // the nodes that answer.
      activeNodeList.addAll(tmpNodes);

      // The sort must run before nextNode or any view comparison uses the list.
      Collections.sort(activeNodeList, nodeElementCompartor);

      // set active node list...

      allNodeList.addAll(tmpNodes);
      log.info("All Nodes: " + printNodes(allNodeList));

      // keep the nodes sorted for computing next node
      Collections.sort(allNodeList, nodeElementCompartor);
      // adaption of timeouts
      tokenHoldTime = aisConfig.getTokenHoldTime();
      // These values replace the field defaults; they hold from here until dynamic adaptation
      // changes the token timeout.
      dynamicTimeoutAdaption = aisConfig.isDynamicTimeouts();
      tokenTimeoutTime = aisConfig.getTokenTimeout();
      consensusTimeoutTime = aisConfig.getConsensusTimeout();

      // set consensus timer timeout and intervall depending of the node size
      if (dynamicTimeoutAdaption)
      {
        log.debug("dynamicTimeoutAdaption is enabled");
        try
        {
          // The consensus timeout is computed from the node URLs; a MalformedURLException is only
          // logged, and initialization continues.
          dta.computeConsensTimeout(allNodeList);
        }
        catch (MalformedURLException e)
        {
          log.error("DTA: " + e.getMessage());
          e.printStackTrace();
        }
      }
      log.info("Nodes ready... MyID=" + myId);

      // init the message handler (instance and rs role)
      messageHandler = RSMessageHandler.getCurrentMessageHandler();
      // The sleep times are read into fields; two of them are static and so apply to every
      // instance.
      takeTokenSleepTime = aisConfig.getTakeTokenSleepTime();
      takeJoinSleepTime = aisConfig.getTakeJoinSleepTime();
      commitTokenSleepTime = aisConfig.getCommitTokenSleepTime();

      // set active node size of the message handler
      messageHandler.setActiveNodes(generateNodeStringArray(activeNodeList));
      // The handler receives both lists as host:port strings built by generateNodeStringArray.
      messageHandler.setAllNodes(generateNodeStringArray(allNodeList));

      monitoring = aisConfig.isMonitoring();

      // Without monitoring configured, Monitoring.init is not called here and takeToken skips the
      // service checks.
      if (monitoring)
      {
        boolean migrateOnUnrechable = aisConfig.isMigration();

        int minWaitTime = aisConfig.getMinWait();

        int attemptsBeforeMigration = aisConfig.getPingAttempsBeforeMigration();

        // Monitoring is initialized statically, so these values apply to the whole process.
        Monitoring.init(minWaitTime, attemptsBeforeMigration, migrateOnUnrechable);
      }
      else
      {
        log.warn("no monitoring configured - use default values");
      }

      // A fresh TokenStats replaces the field's initial instance so that it starts with the
      // configured timeouts.
      tokenStats = new TokenStats();
      tokenStats.setTokenTimeout(tokenTimeoutTime);
      tokenStats.setConsensusTimeout(consensusTimeoutTime);

    }
    catch (Exception e)
    {
      log.error("Replication Service could not be initialized: " + e.getMessage());
    }

  }

  public Vector getActiveNodeVector()
  {
    // Returns a snapshot copy for the reflection-based resource property; later changes to the
    // list do not show in it.
    return new Vector<NodeElement>(activeNodeList);
  }

  public Vector getAllNodeVector()
  {
    // Snapshot copy of all configured nodes for the resource property.
    return new Vector<NodeElement>(allNodeList);
  }

  /**
   * timeout timer for GATHER mode
   */
  private void consensTimeout()
  {
    // Runs on the consensTimer thread; the consensus value is read before any node is removed.
    boolean consens = isConsens();
    log.info("** ConsensTimeout occured ** (Timeout Time: " + consensusTimeoutTime + " ms); Consens: " + consens);

    if (consens || activeNodeList.size() == 1)
    {
      initConsensusMap();
    }
    else
    {
      // update the active node list (remove all nodes without consensus)
      log.debug("remove inactive nodes from activeNodeSet");
      // removing a node re-initializes the consensus map: decide on the consensus at the timeout
      Map<Integer, Boolean> consensus = new ConcurrentHashMap<Integer, Boolean>(consensusMap);
      // Works on copies of the map and the list, because removeFromActiveNodes reinitializes
      // consensusMap and changes activeNodeList during the loop.
      Iterator<NodeElement> it = new ArrayList<NodeElement>(activeNodeList).iterator();
      while (it.hasNext())
      {
        NodeElement node = it.next();
        log.debug("check node: " + node.getId());
        // do not remove myself
        if (node.getId().intValue() == myId)
          continue;

        // A node with no entry or a false entry is removed; e.g. map {1:true, 2:false}, active
        // {1,2,3} and myId 1 remove nodes 2 and 3.
        if (consensus.get(node.getId()) == null || !consensus.get(node.getId()).booleanValue())
        {

          log.debug("remove " + node.getId() + " (" + node.getUrl() + ") from active nodes");
          // remove non consent nodes from active node set
          removeFromActiveNodes(node.getUrl());

        }
      }

    }

    log.debug("new active node size=" + activeNodeList.size() + " => shift to gather");
    // A new GATHER round with a fresh timeout starts in every case, whether or not nodes were
    // removed.
    shiftToGather();

  }

  /**
   * calculates if a consensus was reached
   * 
   * @return
   */
  private boolean isConsens()
  {
    boolean consens = true;

    // Needs more than one entry and no false value: {3:true} alone gives false, {1:true, 3:true}
    // gives true.
    if (consensusMap.values().size() > 1 && !consensusMap.values().contains(Boolean.FALSE))
      consens = true;
    else
      consens = false;
    return consens;
  }

  // init consensus map with false values
  private void initConsensusMap()
  {
    log.debug("(Re-)initialize Consensus Map");
    consensusMap.clear();
    // Every active node gets false and then my own entry gets true, so consensus waits on an
    // equal-view JOIN from each other active node.
    Iterator<NodeElement> it = activeNodeList.iterator();
    while (it.hasNext())
    {
      NodeElement n = it.next();
      consensusMap.put(n.getId().intValue(), Boolean.FALSE);
    }

    consensusMap.put(myId, Boolean.TRUE);
    // print the current state
    printConsensusState();
  }

  /**
   * gets the ID of the next node of the ring
   * 
   * @return host+port
   */
  private String nextNode()
  {

    // 99 is the starting upper bound of the search; the loop picks the smallest active id above
    // myId, e.g. active ids 1,3,5 with myId 3 give 5.
    int id = 99;
    String ip = new String();
    int i;
    NodeElement help;

    for (i = 0; i < activeNodeList.size(); i++)
    {
      help = activeNodeList.get(i);
      if (id > help.getId().intValue() & myId < help.getId().intValue())
      {
        id = help.getId().intValue();
        ip = help.getUrl();
      }
    }
    // If no larger id is found, the ring wraps to the smallest active id, e.g. myId 5 gives 1; an
    // empty active list gives an empty string.
    if (id == 99)
    {
      for (i = 0; i < activeNodeList.size(); i++)
      {
        help = activeNodeList.get(i);
        if (id > help.getId().intValue())
        {
          id = help.getId().intValue();
          ip = help.getUrl();
        }
      }
      return ip;
    }
    else
    {
      return ip;
    }
  }

  /**
   * remove url from Active nodes
   * 
   * @param url
   */
  private synchronized void removeFromActiveNodes(String url)
  {
    printLockStats("removeFromActiveNodes");
    // Both the method monitor and replicationServiceLock are held; the lock is reentrant, so the
    // nested initConsensusMap, shiftToGather and setState calls can take it again.
    replicationServiceLock.lock();
    log.debug("remove node: " + url + " from active nodes.");
    try
    {
      boolean removed = false;
      NodeElement foundNode = null;
      Iterator<NodeElement> it = activeNodeList.iterator();
      while (it.hasNext())
      {
        NodeElement node = it.next();

        try
        {
          // My own entry is never matched, so a node does not remove itself.
          if (node != null && node.getUrl() != null && node.getId().intValue() != myId)
          {
            if (node.getUrl().equals(url))
            {
              foundNode = node;
              break;
            }
          }
        }
        catch (Exception e)
        {
          log.error("Error removing " + url + " from active nodes: " + e.getMessage());
          e.printStackTrace();
        }
      }
      if (foundNode != null)
      {
        log.debug("found node: " + url);
        // still in active node set? => remove
        while (!removed)
        {
          // Retries after a RuntimeException from the list or the map, yielding the thread between
          // attempts, until both removals succeed.
          try
          {
            if (activeNodeList.contains(foundNode))
              activeNodeList.remove(foundNode);
            if (consensusMap.containsKey(foundNode.getId()))
              consensusMap.remove(foundNode.getId());
            removed = true;
          }
          catch (RuntimeException e)
          {
            log.warn(e.getMessage());
            Thread.yield();
          }
        }
        log.debug("Node " + url + " removed. Shift to gather ");
        // reinitialize
        initConsensusMap();
        // Only a successful match leads to a new GATHER round; an unknown url or my own url
        // changes nothing but the log.
        shiftToGather();
      }
    }
    catch (Exception e)
    {
      log.error("Error removing " + url + " from active nodes: " + e.getMessage());
      e.printStackTrace();
    }
    finally
    {
      replicationServiceLock.unlock();
    }

    // finally print the current state
    printConsensusState();
  }

  /**
   * addActiveNode
   * 
   * @param node
   */
  private synchronized void addActiveNode(NodeElement node)
  {
    printLockStats("addActiveNode");
    // No duplicate check is made here; takeJoin tests membership before adding, and
    // ConsensusChecker clears the list first.
    replicationServiceLock.lock();
    try
    {
      log.error("Add active node: " + node.getUrl());
      activeNodeList.add(node);

      // sort the list in ascending order
      Collections.sort(activeNodeList, nodeElementCompartor);
    }
    catch (Exception e)
    {
      log.error("Error node to active nodes");
    }
    finally
    {
      replicationServiceLock.unlock();
    }
  }

  /**
   * shiftToCommit: switch to COMMIT state and send the commit token to the next node
   */
  private void shiftToCommit(int seq)
  {

    try
    {
      // Waits 500 ms before switching to COMMIT; when called from takeJoin or takeCommitToken the
      // caller still holds replicationServiceLock during the pause.
      Thread.sleep(500);
    }
    catch (InterruptedException e1)
    {
      log.error(e1.getMessage());
    }

    printLockStats("shiftToCommit");
    replicationServiceLock.lock();
    try
    {
      setState(AisState.STATE_COMMIT);
      // Entering COMMIT cancels the token and GATHER timers so none of them fires while the commit
      // token travels.
      cancelTimers();
      startCommitState = System.currentTimeMillis();

      // send the nodes that participated in consensus (just for corner
      // cases)
      NodeElement[] activeNodes = new NodeElement[activeNodeList.size()];
      // The view sent with the commit lets each receiver check that it agrees on the same active
      // set.
      activeNodes = activeNodeList.toArray(activeNodes);

      TokenType commitTokenType = TokenType.COMMIT;

      // seq 0 marks the first commit, sent by the consensus leader from updateConsensState; a
      // forwarded commit keeps type COMMIT.
      if (seq == 0)
      {
        commitTokenType = TokenType.FIRST_COMMIT;
      }

      // never send a sequence smaller than the local message sequence
      if (seq < getMessageHandler().getMyMessageSequence())
      {
        // E.g. an incoming seq 3 with a local sequence of 7 is sent as 7.
        seq = messageHandler.getMyMessageSequence();
      }

      // The four-argument constructor stores seq in senderId, which run() sends as the commit's
      // message sequence.
      CallServiceWork cs = new CallServiceWork(nextNode(), commitTokenType, seq, activeNodes);

      // Scheduled asynchronously, so the remote call itself runs outside this lock.
      getWorkManager().schedule(cs);
    }
    catch (Exception e)
    {
      log.error(e.getMessage());
      e.printStackTrace();
    }
    finally
    {
      replicationServiceLock.unlock();
      log.debug("UNLOCK ShiftToCommit");
    }

    // set a timeout timer for the COMMIT token
    log.debug("(id: " + myId + ") set Token Timeout for COMMIT token: " + tokenTimeoutTime);
    // Scheduled after the unlock; takeCommitToken and takeToken cancel it, otherwise tokenTimeout
    // starts a new GATHER after tokenTimeoutTime.
    commitTokenTimer = timerManager.schedule(new TimerListener()
    {
      public void timerExpired(Timer timer)
      {
        log.debug("(id: " + myId + ") COMMIT token TIMEOUT");
        tokenTimeout();
      }
    }, tokenTimeoutTime);
  }

  /**
   * shift to Gather
   */
  private void shiftToGather()
  {
    printLockStats("shiftToGather");
    replicationServiceLock.lock();
    log.debug("Lock acquired -> shift to gather");
    // The previous GATHER timeout is cancelled so that it cannot fire in the middle of the new
    // round.
    if (consensTimer != null)
    {
      log.debug("Cancel consens timer");
      consensTimer.cancel();
    }

    // reset information on consensus state
    consensusViewMap.clear();
    // Clearing the view history and the skip counters makes sendJoins treat every node as not yet
    // reached in this round.
    joinSendMap.clear();
    repeatedJoinMap.clear();

    try
    {
      log.debug("call set state to " + AisState.STATE_GATHER);
      setState(AisState.STATE_GATHER);

      log.debug("shiftToGather: cancel timers");
      cancelTimers();

      log.warn("Ring reconfiguration: Send Join Request nodes");
      // Must run before sendJoins, which skips the nodes already marked true in consensusMap.
      initConsensusMap();

      sendJoins();

      // A lone node schedules no GATHER timeout; it stays in GATHER until a JOIN arrives or
      // ConsensusChecker starts another gather.
      if (activeNodeList.size() != 1)
      {
        log.debug("Set CONSENSUS Timeout for GATHERING " + consensusTimeoutTime + " ms");
        consensTimer = timerManager.schedule(new TimerListener()
        {
          public void timerExpired(Timer timer)
          {
            consensTimeout();
          }
        }, consensusTimeoutTime);

      }
      else
      {
        log.warn("Node size 1 - no RECONFIGURATION possible");
      }

    }
    catch (Exception e)
    {
      log.error(e.getLocalizedMessage());
    }
    finally
    {
      replicationServiceLock.unlock();
      log.debug("UNLOCK ShiftToGather");
    }
  }

  /**
   * Cancels the token, commit and GATHER timers but leaves the periodic consensusCheckTimer
   * running.
   */
  private void cancelTimers()
  {
    if (commitTokenTimer != null)
      commitTokenTimer.cancel();
    if (tokenTimer != null)
      tokenTimer.cancel();
    if (consensTimer != null)
      consensTimer.cancel();
  }

  /**
   * Logs whether the calling thread could take replicationServiceLock right now; the value is
   * FALSE only when another thread holds it.
   */
  private void printLockStats(String methodeName)
  {
    log.debug("LOCK: " + methodeName + " Enterable: " + (replicationServiceLock.isLocked() && !replicationServiceLock.isHeldByCurrentThread() ? "FALSE" : "TRUE") + " holdcount:"
        + replicationServiceLock.getHoldCount() + " isLocked:" + replicationServiceLock.isLocked() + " isHeldByCurrentThread:" + replicationServiceLock.isHeldByCurrentThread());
  }

  /**
   * wait for outstanding join work items to be finished and remove the finished join work items from the map
   */
  private void waitForJoinWorkItems() throws InterruptedException
  {
    log.debug("wait for send joins (number: " + pendingJoinSet.size() + ") to finished");
    Iterator<WorkItem> it = pendingJoinSet.iterator();
    while (it.hasNext())
    {
      WorkItem workItem = it.next();
      log.debug("WorkItem: " + workItem.toString() + " State: " + workItem.getStatus());
    }
    // Blocks without a time limit until the work manager reports every pending JOIN item done,
    // then forgets them all.
    getWorkManager().waitForAll(pendingJoinSet, WorkManager.INDEFINITE);
    pendingJoinSet.clear();
    log.debug("wait join complete");
  }

  /**
   * Logs the active ids and, at debug level, every consensusMap entry with the overall consensus.
   */
  private void printConsensusState()
  {
    log.debug("Active nodes: " + printNodes(activeNodeList));
    if (log.isDebugEnabled() && consensusMap != null)
    {
      log.info("My id: " + myId + " TOTAL CONSENSUS STATE: " + isConsens());
      Iterator<Integer> it = consensusMap.keySet().iterator();
      while (it.hasNext())
      {
        Integer id = it.next();
        Boolean value = consensusMap.get(id);
        log.debug("node: " + id + " consensus state: " + value);
      }
    }
  }

  /**
   * checks if the id of every node of the first list is also found in the second list
   * 
   * @param v1
   * @param v2
   * @return
   */
  private boolean subSet(List<NodeElement> v1, List<NodeElement> v2)
  {
    boolean result = true;
    Iterator<NodeElement> v1It = v1.iterator();
    // For each id in v1 all of v2 is scanned; e.g. v1 {1,3} and v2 {1,2,3} give true, while v1
    // {1,4} stops with false at 4. An empty v1 gives true.
    while (result && v1It.hasNext())
    {
      NodeElement help1 = v1It.next();
      result = false;
      Iterator<NodeElement> v2It = v2.iterator();
      while (v2It.hasNext())
      {
        NodeElement help2 = v2It.next();
        if (help1.getId().intValue() == help2.getId().intValue())
          result = true;
      }
    }
    return result;
  }

  /**
   * Entry point with an wsdl level (WSDL operation: takeTokenCommit ).
   * <p>
   * This operation takes the commit token and checks the consensus
   * </p>
   * 
   * @param parameters
   * @return
   */
  public synchronized TakeCommitResponse takeCommitToken(TakeCommit parameters) throws RemoteException
  {

    ArrayList<NodeElement> receivedNodes = new ArrayList<NodeElement>(Arrays.asList(parameters.getReceivedNodes()));
    int messageSeq = parameters.getMessageSeq();

    // Callers are authorized by source IP against all configured nodes before any state changes.
    if (!isCallerInNodeSet())
      throw new RemoteException("Caller not authorized.");

    log.debug("handle COMMIT Token (myId: " + myId + ", state: " + state + " - cancel Commit timeout)");
    // Any arriving commit cancels the commit timeout, even if the commit is then dropped below.
    if (commitTokenTimer != null)
    {
      log.debug("cancel commit token timer");
      commitTokenTimer.cancel();
    }

    printLockStats("takeCommitToken");

    // shift to operation mode
    replicationServiceLock.lock();
    try
    {

      long reconfTime = 0;

      // GATHER means this node did not start the commit; it is forwarded only if its view has my
      // size and contains each of my active ids, and otherwise it is dropped.
      if (getState() == AisState.STATE_GATHER)
      {
        consensTimer.cancel();
        boolean equal = false;
        if (receivedNodes.size() == activeNodeList.size())
        {
          equal = subSet(activeNodeList, receivedNodes);
          if (equal)
          {
            // Forwards the commit to the next node and then leaves COMMIT for OPERATIONAL at once;
            // only the node that started the commit waits in COMMIT for its return.
            shiftToCommit(messageSeq);

            // shift to OPERATIONAL state
            setState(AisState.STATE_OPERATIONAL);
            log.info("Active Nodes: " + printNodes(activeNodeList));

            startOperationalState = System.currentTimeMillis();
            consensTimer.cancel();
            reconfTime = System.currentTimeMillis() - gatherStartTime;
          }
        }

      }
      else if (getState() == AisState.STATE_COMMIT)
      {
        // COMMIT means the commit has gone round the ring back to its starter, so the new
        // configuration is installed here.
        consensTimer.cancel();

        log.info("Switch to REGULAR mode");
        // Only the smallest active id starts the regular token, with token sequence 1
        // (CallServiceWork adds one, so the receiver sees 2) and the commit's message sequence.
        if (isSmallestId())
        {
          // start the regular token round
          CallServiceWork cs = new CallServiceWork(nextNode(), TokenType.REGULAR, 1, messageSeq, null, null);
          try
          {
            getWorkManager().schedule(cs);
          }
          catch (Exception e)
          {
            log.error(e.getMessage());
            e.printStackTrace();
          }
          reconfTime = System.currentTimeMillis() - gatherStartTime;
        }

        setState(AisState.STATE_OPERATIONAL);
        log.info("Active Nodes: " + printNodes(activeNodeList));

        startOperationalState = System.currentTimeMillis();

        if (dynamicTimeoutAdaption)
        {
          // With dynamic timeouts the token timeout is recomputed from the current value, with no
          // round-trip or message data yet.
          dtaTokenTimeoutTime = dta.computeTokenTimeout(tokenTimeoutTime, 0, 0);
          tokenStats.setTokenTimeout(dtaTokenTimeoutTime);
          tokenTimeoutTime = dtaTokenTimeoutTime;
        }

        log.info("Reconfiguration time (id: " + myId + ", node: " + printNodes(activeNodeList) + "): " + reconfTime + " ms");

        tokenStats.setLastReconfiguration(Calendar.getInstance());
        tokenStats.setReconfigurationTime(reconfTime);
        // Post-increment: the field grows by one while tokenStats gets the previous count.
        tokenStats.setNumberReconfiguration(numberReconfiguration++);

        // set a timeout timer for the token
        log.debug("(id: " + myId + ") set Token Timeout: " + tokenTimeoutTime);
        // From here the token is expected back within tokenTimeoutTime; takeToken cancels and
        // reschedules this timer each round.
        tokenTimer = timerManager.schedule(new TimerListener()
        {
          public void timerExpired(Timer timer)
          {
            tokenTimeout();
          }
        }, tokenTimeoutTime);
      }

    }

    catch (Exception e)
    {
      log.error(e.getLocalizedMessage());
    }
    finally
    {
      replicationServiceLock.unlock();
      log.debug("UNLOCK TakeCommitToken");
    }

    return null;
  }

  /**
   * True when no active node has a smaller id than myId; with ids 2,4,7 only node 2 gets true. An
   * empty active list makes Collections.min throw NoSuchElementException.
   */
  private boolean isSmallestId()
  {
    NodeElement node = Collections.min(activeNodeList, new NodeElementComparator());

    if (node.getId().intValue() < myId)
      return false;
    return true;

  }

  /**
   * Entry point with an wsdl level (WSDL operation: takeJoin ).
   * <p>
   * This operation takes the join message and processes it
   * </p>
   * 
   * @param parameters
   * @return an empty response
   */
  public synchronized TakeJoinResponse takeJoin(TakeJoin parameters) throws RemoteException
  {

    int senderId = parameters.getSenderId();
    ArrayList<NodeElement> receivedActiveNodeList = new ArrayList<NodeElement>(Arrays.asList(parameters.getActiveNodes()));
    // Compared before locking and before any state change, so the grace check below uses the view
    // as it was on arrival.
    boolean nodesetEqual = isNodeSetEqual(receivedActiveNodeList);

    if (log.isDebugEnabled())
    {
      log.debug("Handle JOIN from " + senderId + "; my State (id:" + myId + "): " + state);
      log.debug(printActiveAndReceivedNodes(receivedActiveNodeList));
      log.debug("Old Consens State: " + isConsens() + " isNodeSetEqual: " + nodesetEqual);
    }

    if (!isCallerInNodeSet())
      throw new RemoteException("Caller not authorized.");

    // cancel any timers
    if (tokenTimer != null)
    {
      // Every JOIN, including one dismissed below, stops the token and GATHER timeouts.
      tokenTimer.cancel();
    }
    if (consensTimer != null)
    {
      consensTimer.cancel();
    }

    printLockStats("takeJoin");
    replicationServiceLock.lock();

    try
    {
      // in a startup state, switch to operation mode
      if (getState() == AisState.STATE_NOSTATE)
      {
        // A node that has not gathered yet treats its first JOIN like one received in OPERATIONAL
        // and starts a gather below.
        setState(AisState.STATE_OPERATIONAL);
      }

      // The grace window is 500 ms per active node after entering OPERATIONAL; e.g. 4 nodes give
      // 2000 ms.
      boolean isGracePeriod = (System.currentTimeMillis() - startOperationalState) < activeNodeList.size() * 500;

      // is the same ring and we are just reconfigured (grace timeout)
      if ((getState() == AisState.STATE_OPERATIONAL && isGracePeriod && nodesetEqual))
      {
        log.warn("RING just reconfigured - no new view: dissmiss JOIN request!");
        // The return passes through finally, so the lock is released; this JOIN's view is not
        // recorded in consensusViewMap.
        return new TakeJoinResponse();
      }
      else
      {
        // A commit in progress is abandoned if the JOIN shows another view or the commit has
        // lasted longer than tokenTimeoutTime; the state becomes GATHER and the GATHER branch
        // below handles this same JOIN.
        if ((getState() == AisState.STATE_COMMIT) && (!nodesetEqual || (System.currentTimeMillis() - startCommitState) > tokenTimeoutTime))
        {
          log.debug("Abort COMMIT!!");
          setState(AisState.STATE_GATHER);
          // inititialize everything and behave as in gather phase
          cancelTimers();
        }

        // first-join or Node joined
        if (getState() == AisState.STATE_OPERATIONAL)
        {
          // initiate SHIFT to GATHER

          gatherStartTime = System.currentTimeMillis();

          // A sender missing from the active set but found among the configured nodes is added, so
          // the new gather includes it.
          boolean sender_in_active = false;

          // check if node joins, if it is not in active node set; then
          // add this node to active node set update the ring
          for (int i = 0; i < activeNodeList.size(); i++)
          {
            NodeElement help = activeNodeList.get(i);
            if (help.getId().intValue() == senderId)
              sender_in_active = true;
          }

          if (!sender_in_active)
          {
            for (int j = 0; j < allNodeList.size(); j++)
            {
              NodeElement help = allNodeList.get(j);
              if (help.getId().intValue() == senderId)
              {
                log.debug("add node " + help + " to active nodes");
                addActiveNode(help);
              }
            }
          }

          log.warn("Initiate GATHER after JOIN from " + senderId + "  - my state was " + state);
          shiftToGather();
        }
        else if (getState() == AisState.STATE_GATHER) // already in
        { // one of the others already initiated shift to gather
          // look if received as active is equal to mine, if yes update
          // consens else start to shift to gather

          boolean equal = false;
          boolean activeSubsetOfReceived = false;
          boolean receivedSubsetOfActive = false;

          log.debug("JOIN: Number of received nodes: " + receivedActiveNodeList.size() + "; number of active nodes: " + activeNodeList.size());

          // Only a strictly larger received view can add nodes and only a strictly smaller one is
          // tested as a subset; views of equal size go straight to the equality test.
          if (receivedActiveNodeList.size() > activeNodeList.size())
            activeSubsetOfReceived = subSet(activeNodeList, receivedActiveNodeList);
          if (receivedActiveNodeList.size() < activeNodeList.size())
            receivedSubsetOfActive = subSet(receivedActiveNodeList, activeNodeList);

          log.debug("receivedSubsetOfActive: " + receivedSubsetOfActive + " activeSubsetOfReceived: " + activeSubsetOfReceived);

          // Of the extra nodes in the received view, only the sender itself is adopted; others
          // must join on their own.
          if (activeSubsetOfReceived)
          {
            // add the new nodes to active nodes
            Iterator<NodeElement> it = receivedActiveNodeList.iterator();
            while (it.hasNext())
            {
              NodeElement node = it.next();
              if (!activeNodeList.contains(node) && senderId == node.getId().intValue())
              {
                log.debug("add node " + node.getId() + " (" + node.getUrl() + ") to active nodes");
                addActiveNode(node);
              }
            }
          }
          else if (receivedSubsetOfActive)
          {
            Iterator<NodeElement> it = receivedActiveNodeList.iterator();
            while (it.hasNext())
            {
              NodeElement node = it.next();
              if (!activeNodeList.contains(node) && node.getId().intValue() != myId)
              {
                activeNodeList.remove(node);
              }
            }
          }

          // JOINs go out before the consensus decision so that peers learn my view, which may have
          // grown above.
          sendJoins();

          // TODO: Break the consenus only when the senderId activeList
          // is not equal to receivedList
          // otherwise change the own status
          equal = isNodeSetEqual(receivedActiveNodeList);
          log.debug("node sets equal?: " + equal);

          // A matching view marks the sender as agreeing; a differing one restarts gathering,
          // which resets the consensus map and sends JOINs again.
          if (equal)
          {
            updateConsensState(senderId);
          }
          else // inconsistent, start gathering
          {
            shiftToGather();
          }
        }
        else if (getState() == AisState.STATE_COMMIT)
        {
          // nothing to do
          log.debug("State Commit: IGNORE JOIN");
        }
      }
      // put join in history
      consensusViewMap.put(senderId, receivedActiveNodeList.toArray(new NodeElement[0]));

    }
    catch (Exception e)
    {
      log.error(e.getLocalizedMessage());
      e.printStackTrace();
    }
    finally
    {
      replicationServiceLock.unlock();
      log.debug("UNLOCK takeJoinToken");
    }

    return new TakeJoinResponse();
  }

  /**
   * Equal only when both views have the same size and equal NodeElements at each position, by
   * Arrays.deepEquals; the active list is sorted, so a received view in another order compares
   * unequal.
   */
  private boolean isNodeSetEqual(ArrayList<NodeElement> receivedActiveNodeList)
  {
    boolean equal = false;

    if (receivedActiveNodeList.size() == activeNodeList.size())
    {
      equal = Arrays.deepEquals(activeNodeList.toArray(), receivedActiveNodeList.toArray());
    }

    return equal;
  }

  /**
   * Iterates a copy of the active list and matches URLs by exact string equality.
   */
  private boolean isActiveNode(String serviceUrl)
  {
    Iterator<NodeElement> it = new ArrayList<NodeElement>(activeNodeList).iterator();

    while (it.hasNext())
    {
      NodeElement node = it.next();
      if (node.getUrl().equals(serviceUrl))
        return true;
    }
    return false;
  }

  /**
   * UpdateConsensState
   * 
   * @param senderId
   */
  private void updateConsensState(int senderId)
  {

    // Marks the sender as agreeing; an entry that is already true is left as it is.
    if (consensusMap.get(senderId) == null || !consensusMap.get(senderId).booleanValue())
    {
      // reset the consensus state to true, as the senderId node is part of operations
      consensusMap.put(senderId, Boolean.TRUE);
      log.debug("set consensus: TRUE for node: " + senderId);
    }

    // calculate the new consensus state
    boolean newConsensState = isConsens();
    printConsensusState();

    // if consensus reached
    // the representive member of the subset member (node with the smallest id)
    // and check if the active node set has the majority of the network, if yes
    // send the first commit!
    if (newConsensState && isSmallestId() && isMajority())
    {

      // Only the smallest id of a partition that holds a strict majority starts the commit, e.g. 3
      // of 5 nodes.
      log.warn("CONSENSUS (" + activeNodeList.size() + " of " + allNodeList.size() + " in partition => majority consensus): send first commit token (sender id: " + myId + ")");
      // send the first commit token
      shiftToCommit(0);
    }
    else if (newConsensState && !isMajority())
    { // server node set without enough partition for reaching an consens => no reconfig
      // A minority partition, e.g. 2 of 4 nodes, reaches consensus but does not commit here and
      // stays in GATHER.
      log.warn("CONSENSUS, but Minority Partition (" + activeNodeList.size() + " of " + allNodeList.size() + " in partition) - NO RECONFIGURATION!!");

    }
    else if (newConsensState)
    {
      log.info("CONSENSUS - but not representive node with smallest id ");
    }
  }

  /**
   * 
   * @return true if the number of active nodes is bigger than half of all nodes otherwise false.
   */
  private boolean isMajority()
  {
    // Strict majority by count: 3 of 5 gives 6 > 5, true; 2 of 4 gives 4 > 4, false.
    if (activeNodeList.size() * 2 > allNodeList.size())
    {
      return true;
    }
    return false;
  }

  /**
   * This method iterates the active node list and evaluates which nodes should receive the join messages
   * 
   */
  private void sendJoins()
  {
    NodeElement sendTo;

    log.debug("My ID: " + myId + " Send JOINS - evaluate active nodes " + "(nb: " + activeNodeList.size() + ")");
    for (int j = 0; j < activeNodeList.size(); j++)
    {
      sendTo = activeNodeList.get(j);
      // Last view received from this node and last view sent to it; both are null before the first
      // exchange of the round.
      NodeElement[] lastViewReceived = consensusViewMap.get(sendTo.getId());
      NodeElement[] lastViewSendTo = joinSendMap.get(sendTo.getId());

      int numberReceivedJoins = (repeatedJoinMap.get(sendTo.getId()) != null) ? repeatedJoinMap.get(sendTo.getId()) : 0;
      log.debug("Number received Joins with this view: " + numberReceivedJoins);

      if (lastViewReceived != null && lastViewSendTo != null && log.isDebugEnabled())
        log.debug("nodeid: " + sendTo.getId() + " lastViewReceived: " + printNodes(Arrays.asList(lastViewReceived)) + " lastViewSentTo: " + printNodes(Arrays.asList(lastViewSendTo))
            + " my view: " + printNodes(activeNodeList));

      // if the last view is equal to the activeNodeList there is no need to send join messages (as these join messages would not bring any news to last view)
      boolean lastEqActive = Arrays.deepEquals(consensusViewMap.get(sendTo.getId()), activeNodeList.toArray(new NodeElement[0]));

      boolean lastEqSendTo = Arrays.deepEquals(lastViewSendTo, activeNodeList.toArray(new NodeElement[0]));
      // A JOIN is sent unless the target is me, or both recorded views already equal mine, or the
      // target has already agreed.
      boolean sendJoin = sendTo.getId().intValue() != myId && !(lastEqActive && lastEqSendTo) && (consensusMap.get(sendTo.getId()) == null || !consensusMap.get(sendTo.getId()).booleanValue());

      // TODO Make the number of repeated join requests a parameter
      if (numberReceivedJoins > 2)
      {
        // After more than two skipped passes for a node, e.g. a count of 3, the send is forced
        // regardless of the checks above.
        sendJoin = true;
        log.debug("Number repeated join requests: " + numberReceivedJoins + " sendJoin: " + sendJoin);
      }
      log.debug("nodeid: " + sendTo.getId() + " lastView==activeView: " + lastEqActive + " " + "joinSendView==activeView: " + lastEqSendTo + " sendJoin: " + sendJoin);

      if (sendJoin)
      {
        log.debug("Send JOIN to: " + sendTo.getId() + "; Active: " + printNodes(activeNodeList));
        String ip = sendTo.getUrl();

        // Each JOIN carries a snapshot of my current view and runs asynchronously; its work item
        // is kept in pendingJoinSet.
        CallServiceWork cs = new CallServiceWork(ip, TokenType.JOIN, myId, activeNodeList.toArray(new NodeElement[0]));
        try
        {
          WorkItem workItem = getWorkManager().schedule(cs);
          pendingJoinSet.add(workItem);

        }
        catch (Exception e)
        {
          log.error(e.getMessage());
          e.printStackTrace();
        }

        // The view is recorded when the JOIN is scheduled, not when it is delivered.
        joinSendMap.put(sendTo.getId(), activeNodeList.toArray(new NodeElement[0]));

      }
      else
      {
        // The counter grows only on skipped passes and is reset only when shiftToGather clears the
        // map.
        repeatedJoinMap.put(sendTo.getId(), numberReceivedJoins + 1);
      }

    }

  }

  /**
   * Sends a JOIN with my current view to every other active node without the skip rules of
   * sendJoins, recording each sent view in joinSendMap.
   */
  private void sendAllJoins()
  {
    NodeElement sendTo;

    log.debug("My ID: " + myId + " Send JOINS - evaluate active nodes " + "(nb: " + activeNodeList.size() + ")");

    for (int j = 0; j < activeNodeList.size(); j++)
    {
      sendTo = activeNodeList.get(j);

      if (sendTo.getId().intValue() != myId)
      {
        log.debug("Send JOIN to: " + sendTo.getId() + "; Active: " + printNodes(activeNodeList));
        String ip = sendTo.getUrl();

        CallServiceWork cs = new CallServiceWork(ip, TokenType.JOIN, myId, activeNodeList.toArray(new NodeElement[0]));
        try
        {
          WorkItem workItem = getWorkManager().schedule(cs);
          pendingJoinSet.add(workItem);

        }
        catch (Exception e)
        {
          log.error(e.getMessage());
          e.printStackTrace();
        }

        joinSendMap.put(sendTo.getId(), activeNodeList.toArray(new NodeElement[0]));

      }
    }

  }

  /**
   * Print all elements of the two lists (active and received node list)
   * 
   * @param nodeList
   * @return
   */
  private String printActiveAndReceivedNodes(List<NodeElement> nodeList)
  {
    StringBuffer sb = new StringBuffer();

    sb.append("Active: ");
    sb.append(printNodes(activeNodeList));
    sb.append(", Received: ");
    sb.append(printNodes(nodeList));

    return sb.toString();
  }

  /**
   * print a node elements list
   * 
   * @param nodeList
   * @return
   */
  private String printNodes(List<NodeElement> nodeList)
  {
    // Renders ids only, e.g. "[ 1  3 ]"; a null list gives null.
    if (nodeList != null)
    {
      StringBuffer sb = new StringBuffer();
      sb.append("[");
      Iterator<NodeElement> it = nodeList.iterator();
      while (it.hasNext())
      {
        NodeElement element = it.next();
        sb.append(" " + element.getId() + " ");
      }
      sb.append("]");
      return sb.toString();
    }
    else
      return null;
  }

  /**
   * Entry point on the WSDL level (WSDL Operation: takeToken).
   * <p>
   * Receives retrans messages, processes them and send the token to next node.
   * </p>
   * 
   * @param parameters
   * @return
   */
  public synchronized TakeTokenResponse takeToken(TakeToken parameters) throws RemoteException
  {

    performanceLogger.start();

    int tokenSeq = parameters.getTokenSeq();
    int messageSeq = parameters.getNextMessageSeq();
    int numberRtr = 0;
    int numberMsg = 0;
    TokenMessage[] tokenMessages = parameters.getTokenMessages();
    Rtr[] rtr = parameters.getRtr();

    if (rtr == null)
      log.trace("rtr null");
    if (tokenMessages == null)
      log.trace("token messages null");

    if (rtr != null)
      numberRtr = rtr.length;
    if (tokenMessages != null)
      numberMsg = tokenMessages.length;

    long startTime = 0, myendTime = 0;

    // get the time for the RTT
    long rttTime = 0;
    // The elapsed share of the pending token timeout serves as the round-trip time: a 10000 ms
    // timeout with 7000 ms left gives 3000 ms.
    if (tokenTimer != null)
    {
      rttTime = tokenTimeoutTime - (tokenTimer.getScheduledExecutionTime() - System.currentTimeMillis());
      tokenStats.setRTT(rttTime);
      tokenStats.setNumberMessages(numberMsg);
      tokenStats.setNumberRTR(numberRtr);
    }

    log.debug("RECEIVED TOKEN (id" + myId + "): TokenTimer:" + rttTime + " of " + tokenTimeoutTime + " ms" + " AIS State: " + getState().name() + " nb msg:" + numberMsg + " nb rtr:" + numberRtr
        + "  Token Sequence:" + tokenSeq + " next message seq:" + messageSeq);

    List<TokenMessage> tokenMessagesList;
    if (tokenMessages != null)
      tokenMessagesList = new ArrayList<TokenMessage>(Arrays.asList(tokenMessages));
    else
      tokenMessagesList = new ArrayList<TokenMessage>();

    ArrayList<Rtr> rtrList;
    if (rtr != null)
      rtrList = new ArrayList<Rtr>(Arrays.asList(rtr));
    else
      rtrList = new ArrayList<Rtr>();

    if (!isCallerInNodeSet())
      throw new RemoteException("Caller not authorized.");

    // The token has arrived, so the round timeout and any leftover commit timeout are cancelled
    // before the state check.
    if (tokenTimer != null)
      tokenTimer.cancel();

    log.debug("cancel commit token timer");
    if (commitTokenTimer != null)
    {
      log.debug("cancel commit token timer");
      commitTokenTimer.cancel();
    }

    startTime = System.currentTimeMillis();

    // A token is accepted only in OPERATIONAL; otherwise the sender gets a RemoteException, and
    // its CallServiceWork then shifts to GATHER.
    if (getState() != AisState.STATE_OPERATIONAL)
    {
      log.error("Incorrect STATE (state=" + state + ", id: " + myId + ") - NOT PROCESSING MESSAGES!!!");
      throw new RemoteException("Invalid State");
    }

    printLockStats("takeToken");

    replicationServiceLock.lock();
    try
    {
      log.debug("takeToken Lock acquired");
      // The token's next message sequence becomes the local sequence before any message is
      // processed.
      getMessageHandler().setMyMessageSequence(messageSeq);

      /*
       * Outer loop over all token messages for deleting own messages
       */
      int i = 0;
      while (i < tokenMessagesList.size())
      {

        TokenMessage msg = tokenMessagesList.get(i);
        Message message = Message.fromTokenMessage(msg);

        if (message.getSenderId() == myId)
        {
          log.debug("remove message (id: " + myId + ")" + message + " from token message list");
          tokenMessagesList.remove(i);
        }
        else
        {
          i++;
        }
      }

      // RTR was not OK (otherwise the list would not contain any records)

      if (rtrList.size() > 0 && dynamicTimeoutAdaption)
      {
        // E.g. a 10000 ms timeout, 4 active nodes and 2 requests give 10000 + 4*2*400 = 13200 ms.
        dtaTokenTimeoutTime = tokenTimeoutTime + activeNodeList.size() * rtrList.size() * TOLERANCE_PER_NODE;

        log.debug("DTA: " + "(id: " + myId + ") " + rtrList.size() + " retransmission requests ->" + "new tokenTimeoutTime: " + dtaTokenTimeoutTime);

        tokenStats.setTokenTimeout(tokenTimeoutTime);
      }

      log.debug("Before adding local messages: Messages " + tokenMessagesList.size() + " RTR: " + rtrList.size());
      // The remaining messages and requests go to the handler; the same list objects are then sent
      // on with the token below.
      getMessageHandler().addMessages(tokenMessagesList, rtrList);

      log.debug("id: " + myId + ": " + "Anzahl Nachrichten in Token: " + tokenMessagesList.size() + " " + "Anzahl RTR: " + rtrList.size());

      if (!getMessageHandler().getReceivedMessages().isEmpty() && dynamicTimeoutAdaption)
      {
        tokenStats.setTokenTimeout(tokenTimeoutTime);
      }

      /*
       * Handles all messages since the last regular token, manages TOKEN OPERATIONS: * regular messages * SAFE message types for updating the RTRlist code mainly in the RSMessageHandler
       * (creating the correct incomming und outgoing message pools)
       */
      getMessageHandler().handleMessages(rtrList);
      /*
       * checks the RTR list or adds own rtr requests code mainly in RSMessageHandler
       */
      getMessageHandler().updateRtrList(rtrList);
      // Processing time so far decides how long an empty token is still held.
      myendTime = System.currentTimeMillis();

      // if there are no messages, hold token for some time!
      if (numberMsg == 0 && (myendTime - startTime) < tokenHoldTime)
      {

        try
        {

          log.debug("SLEEP: " + (tokenHoldTime - (myendTime - startTime)));
          // E.g. a 500 ms hold time after 20 ms of processing sleeps 480 ms; a token that arrived
          // with messages is passed on at once.
          Thread.sleep(tokenHoldTime - (myendTime - startTime));

        }
        catch (Exception e)
        { // do nothing!
        }
      }
      else
      {
        log.debug("No SLEEP - number token messages: " + numberMsg);
      }

      // Only the smallest-id node starts the service checks, once per token round.
      if (isSmallestId() && monitoring)
      {
        Monitoring.getInstance().checkAllServicesAsThread();
      }

      TokenMessage[] tm = new TokenMessage[tokenMessagesList.size()];
      tm = tokenMessagesList.toArray(tm);
      Rtr[] r = new Rtr[rtrList.size()];

      // An empty list leaves r as a zero-length array.
      if (rtrList.size() > 0)
      {
        try
        {
          r = rtrList.toArray(new Rtr[0]);
        }
        catch (Exception e)
        {

          e.printStackTrace();
        }
      }

      log.debug("(id: " + myId + ") send token to " + nextNode() + " with " + tm.length + " messages and " + r.length + " rtr");
      // The token sequence is passed unchanged here; CallServiceWork sends tokenSeq + 1.
      CallServiceWork cs = new CallServiceWork(nextNode(), TokenType.REGULAR, tokenSeq, getMessageHandler().getMyMessageSequence(), tm, r);

      try
      {
        getWorkManager().schedule(cs);

      }
      catch (Exception e1)
      {
        log.error(e1.getMessage());
        e1.printStackTrace();
      }

      dtaTokenTimeoutTime = dta.computeTokenTimeout(rttTime, tm.length, tokenHoldTime);
      
      // Without a running token timer rttTime is 0 and the adapted value is not applied.
      if (dynamicTimeoutAdaption && rttTime>0)
      {
        tokenStats.setTokenTimeout(dtaTokenTimeoutTime);
        tokenTimeoutTime = dtaTokenTimeoutTime;
      }

      log.debug("(id: " + myId + ") set Token Timeout: " + tokenTimeoutTime);
      // Rescheduled each round; if the token does not come back within tokenTimeoutTime,
      // tokenTimeout starts a reconfiguration.
      tokenTimer = timerManager.schedule(new TimerListener()
      {
        public void timerExpired(Timer timer)
        {
          tokenTimeout();
        }
      }, tokenTimeoutTime);

    }
    catch (Exception e1)
    {
      log.error(e1.getLocalizedMessage());
      e1.printStackTrace();
    }
    finally
    {
      replicationServiceLock.unlock();
      log.debug("UNLOCK TakeToken");
    }
    performanceLogger.stop("takeToken (id:" + myId + " numberMsg:" + numberMsg + " numberRtr:" + numberRtr + ")");
    return null;
  }

  /**
   * Doubles the adaptive timeout, e.g. 5000 ms to 10000 ms, applies it only with dynamic timeouts,
   * and starts a new GATHER round timed from now.
   */
  private void tokenTimeout()
  {
    log.warn("*********** TOKEN TIMOUT OCCURED (" + tokenTimeoutTime + " ms) - Reconfigure (myid:" + myId + ") **************");

    dtaTokenTimeoutTime = dtaTokenTimeoutTime * 2;
    if (dynamicTimeoutAdaption)
    {
      tokenTimeoutTime = dtaTokenTimeoutTime;
    }

    gatherStartTime = System.currentTimeMillis();
    shiftToGather();
  }

  /**
   * checks the caller ip address against the configured node set
   * 
   * @return
   */
  private boolean isCallerInNodeSet()
  {
    // test if caller is authorized to call the rs service
    // by checking the allNodeList with the caller IP adress
    MessageContext ctx = MessageContext.getCurrentContext();
    // The caller's IP from the Axis message context is matched against every resolved address of
    // each configured node's host, active or not.
    String address = (String) ctx.getProperty("remoteaddr");

    Iterator<NodeElement> i = allNodeList.iterator();
    while (i.hasNext())
    {
      NodeElement node = i.next();
      String nodeAddress = node.getUrl();
      try
      {
        URL url = new URL(nodeAddress);
        // Resolved on each call; a node whose URL or host cannot be resolved is logged and
        // skipped.
        InetAddress[] inetNodeAddress = InetAddress.getAllByName(url.getHost());
        for (InetAddress inetAddress : inetNodeAddress)
        {
          if (address.equals(inetAddress.getHostAddress()))
          {
            log.debug("caller " + address + " in nodeSet found.");
            return true;
          }
        }
      }
      catch (MalformedURLException e)
      {
        log.error("url not marlformed: " + nodeAddress);
      }
      catch (UnknownHostException e)
      {
        log.error("unknown host: " + nodeAddress);
      }
    }

    log.warn("caller " + address + " not in nodeSet found.");
    return false;
  }

  /**
   * Timer Task for periodically checking of Consenus (or if the timers broke down)
   */
  public class ConsensusChecker implements TimerListener
  {

    /**
     * This method is called when the timer expires
     * 
     * @param timer
     *          the timer handle as returned by the schedule methods on the timer manager
     */
    public void timerExpired(Timer timer)
    {
      log.debug("**Consenus Check Intervall** " + "expired; activeNodeSet: " + activeNodeList.size() + " nodeSet: " + allNodeList.size() + " state: " + state);

      // my id is greater 0 and either the active node list is less than half of
      // all nodes or activeNodeList elements are 1 while the state is operational,
      // or the node is still gathering: goto gather
      if (myId > 0 && (((activeNodeList.size() * 2) < (allNodeList.size()) || (activeNodeList.size() == 1)) && getState() == AisState.STATE_OPERATIONAL || getState() == AisState.STATE_GATHER))
      {

        // By operator precedence the condition is myId > 0 and either OPERATIONAL with fewer than
        // half the nodes active or only one active, or GATHER; e.g. 2 of 5 active in OPERATIONAL
        // qualifies.
        log.debug("Init consensus after consensus timer timeout (activenodeset < allNodes)");

        // The active set is reset to every configured node, kept sorted by addActiveNode, so the
        // new gather probes them all and drops the silent ones through failed JOINs or the GATHER
        // timeout.
        activeNodeList.clear();
        for (int i = 0; i < allNodeList.size(); i++)
        {
          addActiveNode(allNodeList.get(i));
        }

        log.debug("Try to GATHER all nodes:" + " init join - set active nodeset to " + activeNodeList.size() + " nodes");
        shiftToGather();
        log.debug("timer will fire again: " + new Date(timer.getScheduledExecutionTime()));
      }

    }

  }

  /**
   * get the resource property set
   */
  public ResourcePropertySet getResourcePropertySet()
  {
    return propSet;
  }

  /**
   * get the state
   */
  public AisState getState()
  {
    return state.get();
  }

  /**
   * get the state as string
   */
  public String getStateString()
  {
    return state.get().toString();
  }

  /**
   * set the state
   * 
   * @param state
   */
  public void setState(AisState state)
  {
    printLockStats("setState");
    replicationServiceLock.lock();
    try
    {
      if (state == null)
        throw new IllegalArgumentException("null not a correct state!");

      log.info("change state from: " + getState() + " to: " + state);
      // The handler learns the new state and the active nodes as host:port strings before the
      // state becomes visible through getState.
      messageHandler.setState(state);

      String[] nodes = generateNodeStringArray(activeNodeList);

      messageHandler.setActiveNodes(nodes);
      this.state.set(state);
    }
    catch (Exception e)
    {
      log.error("Error changing state");
    }
    finally
    {
      replicationServiceLock.unlock();
    }
  }

  /**
   * Converts node URLs to host:port strings in list order; an entry whose URL fails to parse is
   * logged and left null, and a null list gives null.
   */
  private String[] generateNodeStringArray(List<NodeElement> nodeList)
  {
    if (nodeList != null)
    {
      String[] nodes = new String[nodeList.size()];

      for (int i = 0; i < nodeList.size(); i++)
      {
        try
        {
          AttributedURI uri = new AttributedURI(nodeList.get(i).getUrl());
          nodes[i] = uri.getHost() + ":" + uri.getPort();

        }
        catch (Exception ue)
        {
          log.warn("Error generation active node list: " + ue.getMessage());
        }
      }
      return nodes;
    }
    return null;
  }

  public ActiveNodes getActiveNodes()
  {
    ActiveNodes an = new ActiveNodes();
    // Passing a one-element array means an empty list yields an array holding a single null
    // element.
    an.setNodeElement(activeNodeList.toArray(new NodeElement[1]));
    return an;
  }

  public AllNodes getAllNodes()
  {
    AllNodes an = new AllNodes();
    // The same one-element array rule as in getActiveNodes applies to an empty node list.
    an.setNodeElement(allNodeList.toArray(new NodeElement[1]));
    return an;
  }

  /**
   * Looks up the configuration under a JNDI name built from the current service name and caches it
   * in the static field; on a naming or resource-context failure it prints the error and returns
   * null, so the next call tries again.
   */
  private AISConfig getAISConfiguration()
  {

    if (aisConfig == null)
    {
      ResourceContext ctx;
      String confLoc;
      try
      {
        ctx = ResourceContext.getResourceContext();
        // TODO should be dynamic!
        confLoc = "java:comp/env//services/" + "/" + ctx.getService() + "/" + "aisConfig";

        Context initial = new InitialContext();
        aisConfig = (AISConfig) initial.lookup(confLoc);
        return aisConfig;
      }
      catch (ResourceContextException e)
      {
        e.printStackTrace();
      }
      catch (NameNotFoundException e)
      {
        e.printStackTrace();
      }
      catch (NamingException e)
      {
        e.printStackTrace();
      }
      return null;
    }
    else
    {
      return aisConfig;
    }
  }

  public int getMyId()
  {
    return myId;
  }

  /**
   * @return the tokenStats
   */
  public TokenStats getTokenStats()
  {
    return tokenStats;
  }

  /**
   * @param tokenStats
   *          the tokenStats to set
   */
  public void setTokenStats(TokenStats tokenStats)
  {
    this.tokenStats = tokenStats;
  }

  /**
   * get the message handler (looked up on first use)
   */
  public static RSMessageHandler getMessageHandler()
  {
    // Lazy lookup; inititialize also sets the field, so a static caller that runs before any
    // instance exists still gets a handler.
    if (messageHandler != null)
    {
      return messageHandler;
    }
    messageHandler = RSMessageHandler.getCurrentMessageHandler();
    return messageHandler;
  }

  /**
   * Work item that sends token, join and commit calls to another node.
   * 
   */
  public class CallServiceWork implements Work, WorkItem
  {

    /**
     * Target node URL; JOIN handling also uses it to test active membership and to remove the node
     * after a failure.
     */
    private String serviceUrl;

    private TokenType type;

    /**
     * Sequence of the token received; run() sends it incremented by one.
     */
    private int tokenSeq;

    private int messageSeq;

    /**
     * For JOINs this holds my id; for commit types it holds the sequence passed by shiftToCommit,
     * sent as the message sequence.
     */
    private int senderId;

    private NodeElement[] activeNodes = null;

    private TokenMessage[] messages = null;

    private Rtr[] rtr = null;

    /**
     * Status reported by getStatus: ACCEPTED on construction, STARTED in run and COMPLETED at its
     * end, also after a caught failure; an early exit on terminate leaves it STARTED.
     */
    private volatile int workState;

    /**
     * Set by release(); it is checked once, just before the remote call is made.
     */
    private volatile boolean terminate = false;

    /***************************************************************************
     * number of attempts for a JOIN call
     */
    private final int RETRIES = 2;

    /**
     * Stub call timeout in ms, applied to every call type.
     */
    private final int TIMEOUT = 6 * 1000;

    /**
     * Constructor for REGULAR token sends, carrying the sequences, messages and retransmission
     * requests.
     */
    public CallServiceWork(String url, TokenType type, int tokenSeq, int messageSeq, TokenMessage[] messages, Rtr[] rtr)
    {

      this.serviceUrl = url;
      this.type = type;
      this.tokenSeq = tokenSeq;
      this.messageSeq = messageSeq;
      this.messages = messages;
      this.rtr = rtr;
      this.workState = WorkEvent.WORK_ACCEPTED;
    }

    /**
     * Constructor for JOIN and commit sends; for commits the third argument is a sequence, not a
     * node id.
     */
    public CallServiceWork(String url, TokenType type, int senderId, NodeElement[] activeNodes)
    {
      this.serviceUrl = url;
      this.type = type;
      this.senderId = senderId;
      this.activeNodes = activeNodes;
      this.workState = WorkEvent.WORK_ACCEPTED;
    }

    /**
     * Builds a display address and a stub for serviceUrl, adding credentials and encryption for
     * https, then makes the single call that matches type; a failed REGULAR send starts a GATHER,
     * and a JOIN that fails both attempts removes the target from the active set.
     */
    public void run()
    {

      performanceLogger.start();

      workState = WorkEvent.WORK_STARTED;
      String address = "unknown";

      try
      {
        URL url = new URL(serviceUrl);
        int port = url.getPort();
        if (port < 1)
        {
          // Port 80 is used only for the logged address when the URL has no port.
          port = 80;
        }
        address = url.getHost() + ":" + port;
      }
      catch (MalformedURLException e)
      {
        log.warn("url:" + serviceUrl + " is not malformed");
      }

      /*******************************************************************
       * call service method with appropriate paramter
       */
      try
      {
        // Now use the RS proxy to call the service
        EndpointReferenceType endpoint = new EndpointReferenceType();
        Address address1 = new Address(serviceUrl);
        endpoint.setAddress(address1);
        ReplicationServiceAddressingLocator locator = new ReplicationServiceAddressingLocator();

        // Get RetransmissionServicePort
        ReplicationServerPortType repService = locator.getReplicationServerPortTypePort(endpoint);

        // For https the stub gets the system credential and encrypted transport; without a
        // credential the call proceeds with none set.
        if (serviceUrl.startsWith("https"))
        {
          log.debug("Get system subject for RS ");

          systemCredential = getSystemCredential();

          if (systemCredential == null)
          {
            log.error("Replication Service Security: No Service/System Credential found.");
          }
          else
          {
            ((Stub) repService)._setProperty("org.globus.gsi.credentials", systemCredential);
          }
          // TODO provide configuration for TransportSecurity
          ((Stub) repService)._setProperty("org.globus.security.transport.type", Constants.ENCRYPTION);

        }

        ((Stub) repService).setTimeout(TIMEOUT);

        if (terminate)
        {
          log.debug("Terminate CallServiceWork Thread");
          return;
        }

        if (type == TokenType.REGULAR)
        {

          try
          {
            // sleep if the token carries no messages or no rtr
            if (rtr == null || rtr.length == 0 || messages == null || messages.length == 0)
            {
              // Pauses when the token lacks messages or lacks requests, so a token with messages
              // but no requests also waits.
              try
              {
                Thread.sleep(takeTokenSleepTime);
              }
              catch (Exception e)
              {
                // do nothing
              }
            }

            log.debug("Regular token send to " + address);

            if (rtr == null)
            {
              log.debug("send rtr null");
            }
            if (messages == null)
            {
              log.debug("send token messages null");
            }

            if (rtr != null && messages != null)
              log.debug("send REGULAR Token: nb messages:" + messages.length + " nb rtrs:" + rtr.length + " Token Sequence:" + (tokenSeq + 1) + " next message seq:" + messageSeq);

            TakeToken takeTokenRequest = new TakeToken();
            // Incrementing here means each hop raises the token sequence by one.
            takeTokenRequest.setTokenSeq(new Integer(tokenSeq + 1));
            takeTokenRequest.setNextMessageSeq(new Integer(messageSeq));
            takeTokenRequest.setTokenMessages(messages);
            takeTokenRequest.setRtr(rtr);
            repService.takeToken(takeTokenRequest);
          }
          catch (Exception e)
          {
            log.error("Error sending token to: " + serviceUrl);
            e.printStackTrace();
            // A failed token send is treated like a lost token and starts a reconfiguration from
            // this worker thread.
            shiftToGather();
          }
        }
        else if (type == TokenType.JOIN)
        {
          log.trace("SLEEP: " + takeJoinSleepTime + " ms");
          Thread.sleep(takeJoinSleepTime);

          // The JOIN is skipped if the target left the active set while the work item waited.
          if (isActiveNode(serviceUrl))
          {
            if (log.isDebugEnabled())
            {
              StringBuffer sb = new StringBuffer();
              sb.append("[ ");
              for (int i = 0; i < activeNodes.length; i++)
              {
                sb.append(activeNodes[i].getId() + " ");
              }
              log.debug("SEND JOIN to " + address + " from " + "sender " + senderId + "; Active Nodes: " + sb.toString() + " ]");
            }

            boolean failed = true;
            // Up to RETRIES (2) attempts; the loop stops at the first success.
            for (int i = 0; i < RETRIES; i++)
            {
              try
              {
                TakeJoin joinRequest = new TakeJoin();

                joinRequest.setActiveNodes(activeNodes);
                joinRequest.setSenderId(new Integer(senderId));
                int joinTimeout = TIMEOUT;
                ((Stub) repService).setTimeout(joinTimeout);
                log.debug("JOIN Timeout: " + joinTimeout);
                repService.takeJoin(joinRequest);
                log.debug("JOIN to " + address + " successfull");
                failed = false;
              }
              catch (Exception e)
              {
                log.error("Error sending JOIN to " + address + " from sender " + senderId + " Error: " + e.getMessage());
                Thread.yield();
              }
              if (!failed)
                break;
            }
            if (failed)
            {
              // After both attempts fail the target is removed, which reinitializes consensus and
              // starts a new GATHER.
              removeFromActiveNodes(serviceUrl);
            }
          }
          else
          {
            // this node does not belong to authorized nodes. Reactivation
            // will follow by join messages from other ring nodes
            log.warn("Node: " + serviceUrl + " does not belong to active nodeset.");
          }
        }
        else if (type == TokenType.FIRST_COMMIT)
        {

          log.trace("SLEEP: " + commitTokenSleepTime + " ms");
          Thread.sleep(commitTokenSleepTime);

          log.debug("SEND FIRST COMMIT to " + address);
          TakeCommit takeCommitRequest = new TakeCommit();
          // senderId here holds the sequence chosen in shiftToCommit, used as the commit's message
          // sequence.
          takeCommitRequest.setMessageSeq(new Integer(senderId));
          takeCommitRequest.setReceivedNodes(activeNodes);

          repService.takeCommitToken(takeCommitRequest);
        }
        else if (type == TokenType.COMMIT)
        {

          // no sleep necessary at this point

          log.trace("SEND COMMIT to " + address);
          TakeCommit takeCommitRequest = new TakeCommit();
          takeCommitRequest.setMessageSeq(new Integer(senderId));
          takeCommitRequest.setReceivedNodes(activeNodes);

          repService.takeCommitToken(takeCommitRequest);
        }
      }
      catch (Exception e)
      {
        // Errors outside the per-type handling, such as a failed commit call, are only logged; the
        // commit timeout set in shiftToCommit covers that case.
        log.error("Error by sending " + type + " to " + address + " (" + serviceUrl + "):" + e.getLocalizedMessage());
      }

      workState = WorkEvent.WORK_COMPLETED;
      performanceLogger.stop("run: " + type + " URL: " + serviceUrl);

    }

    public boolean isDaemon()
    {
      return false;
    }

    public void release()
    {
      this.terminate = true;
    }

    public int getStatus()
    {
      return workState;
    }

    public Work getResult()
    {
      return this;
    }

    /**
     * Every item compares equal, so no ordering among work items is implied.
     */
    public int compareTo(Object o)
    {
      return 0;
    }
  }

  /**
   * destroy (ServiceLifeCycle)
   */
  public void destroy()
  {
    log.debug("ServiceLifecycle: Destroy ReplicationService");
    // Only the periodic checker is cancelled here; the token, commit and GATHER timers are left as
    // they are.
    if (consensusCheckTimer != null)
      consensusCheckTimer.cancel();
  }

  public long getTokenTimeoutTime()
  {
    return tokenTimeoutTime;
  }

  public void setTokenTimeoutTime(long tokenTimeoutTime)
  {
    this.tokenTimeoutTime = tokenTimeoutTime;

  }

  public long getTokenHoldTime()
  {
    return tokenHoldTime;
  }

  public void setTokenHoldTime(long tokenHoldTime)
  {
    this.tokenHoldTime = tokenHoldTime;
  }

  public int getTakeTokenSleepTime()
  {
    return takeTokenSleepTime;
  }

  public void setTakeTokenSleepTime(int takeTokenSleepTime)
  {
    this.takeTokenSleepTime = takeTokenSleepTime;
  }

  public static int getCommitTokenSleepTime()
  {
    return commitTokenSleepTime;
  }

  public static void setCommitTokenSleepTime(int commitTokenSleepTime)
  {
    ReplicationServerImpl.commitTokenSleepTime = commitTokenSleepTime;
  }

  /**
   * init method (ServiceLifeCycle)
   */
  public void init(Object arg0) throws ServiceException
  {
    log.debug("ServiceLifecycle: Init ReplicationService");

    try
    {
      // get the timer manager
      Context initialContext = new InitialContext();
      // Must succeed before shiftToGather below, which schedules its GATHER timeout on this
      // manager.
      timerManager = (TimerManager) initialContext.lookup("java:comp/env//timer/ContainerTimer");

      TimerListener listener = new ConsensusChecker();
      // Consenus timer
      consensusCheckTimer = timerManager.schedule(listener, CONSENUS_CHECK_INTERVALL, CONSENUS_CHECK_INTERVALL);

    }
    catch (NamingException e)
    {
      log.error("could not init timer manager");
    }

    // A node whose id is still 0, e.g. because configuration failed, does not start gathering.
    if (myId > 0)
    {
      log.debug("INIT GATHERING (id:" + myId + ")");
      gatherStartTime = System.currentTimeMillis();
      shiftToGather();
    }
  }

  /**
   * Obtains the container's system subject and its GSS credential; on a security error the field
   * stays null and the next call tries again.
   */
  private static GSSCredential getSystemCredential()
  {
    if (systemCredential == null)
    {
      Subject subject = null;
      try
      {
        subject = org.globus.wsrf.security.SecurityManager.getManager(null).getSystemSubject();
        systemCredential = JaasGssUtil.getCredential(subject);
      }
      catch (org.globus.wsrf.security.SecurityException e)
      {
        log.error("Error obtaining system credential");
      }
    }
    return systemCredential;
  }

  /**
   * Looks up the container work manager through JNDI on first use and caches it in the static
   * field; a naming failure is printed and null is returned.
   */
  private WorkManager getWorkManager()
  {

    if (wm == null)
    {
      Context initial = null;
      try
      {
        initial = new InitialContext();
        wm = (WorkManager) initial.lookup("java:comp/env//wm/ContainerWorkManager");

      }
      catch (NamingException e)
      {
        e.printStackTrace();
      }
    }
    return wm;
  }

}

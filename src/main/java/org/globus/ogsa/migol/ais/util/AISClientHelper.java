/*
 * Picks an AIS endpoint for clients: the constructor asks a given AIS for its active node list,
 * and falls back to a per-user preference file when that call fails. It then pings every listed
 * node in parallel and adopts the first one that answers. The node list is written back to the
 * preference file under the user's home directory, so a later run can start from it even when the
 * given endpoint is down. Pings share a fixed thread pool that is created lazily and shut down
 * once a winner is found or all pings have failed. getAISPortType then builds a stub for the
 * chosen endpoint.
 */
package org.globus.ogsa.migol.ais.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.MessageElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.axis.util.Util;
import org.globus.ogsa.migol.ais.impl.AISQNames;
import org.globus.ogsa.migol.ais.stubs.AISPortType;
import org.globus.wsrf.encoding.ObjectDeserializer;
import org.globus.wsrf.encoding.ObjectSerializer;
import org.globus.wsrf.impl.security.authorization.HostAuthorization;
import org.oasis.wsrf.properties.GetResourcePropertyResponse;
import org.oasis.wsrf.properties.InvalidResourcePropertyQNameFaultType;
import org.oasis.wsrf.properties.ResourceUnknownFaultType;

/**
 * Helper to connect to a reachable AIS instance. Do not need a credential to contact the AIS
 *
 */
public final class AISClientHelper {
	protected final static Log log = LogFactory.getLog(AISClientHelper.class
			.getName());

	private static final String PREF_DIR = ".ais";

	private static final String AIS_NODE_FILE = PREF_DIR + "/nodes";

	/**
	 * Stub call timeout in milliseconds, applied to every ping and node-list request, so an
	 * unreachable node fails after about two seconds.
	 */
	private final static int TIMEOUT = 2000;

	/**
	 * Size of the ping pool; with more listed nodes than this, the extra pings wait in the queue
	 * until a thread frees up.
	 */
	private final static int NUMBER_AIS = 3;

	/**
	 * Created by initThreadPool and reset to null by cancelAllTasks, so each selection round gets
	 * a fresh pool.
	 */
	private ExecutorService exec = null;

	/**
	 * Starts as the given URL and is replaced only if some node answers a ping, so getAISPortType
	 * uses the given URL when none does.
	 */
	private String mainAis;

	private ArrayList<String> aisList = new ArrayList<String>();

	static {
		// Registers the Globus transport handlers with Axis once, before any stub in this class is
		// built.
		Util.registerTransport();
	}

	/**
	 * Creates a helper that selects the fastest responding AIS instance
	 * 
	 * @param wellKnownAISUrl
	 *            url of a known AIS instance
	 */
	@SuppressWarnings("unchecked")
	public AISClientHelper(String wellKnownAISUrl) {
		/*
		 * Check first WellKnown Url
		 */
		mainAis = wellKnownAISUrl;
		// The list must be filled before pinging, and it is persisted whether it came from the
		// service or from the file, before mainAis may change.
		initAisList(mainAis);
		String url = checkResponseTimes();
		writeAISList();
		if (url != null) {
			log.debug("Use ais: " + url);
			mainAis = url;
		}
	}

	@SuppressWarnings("unchecked")
	public void initAisList(String aisUrl) {
		try {
			GetResourcePropertyResponse resp = getResourceProperty(aisUrl,
					AISQNames.AIS_RP_ActiveNodes);
			// Each element of the ActiveNodes property is deserialized as a String URL and
			// appended; the given URL itself is added here only if the service lists it.
			MessageElement[] msg = resp.get_any();
			for (int i = 0; i < msg.length; i++) {
				String node = (String) ObjectDeserializer.toObject(msg[i],
						String.class);
				aisList.add(node);
			}
			if (log.isDebugEnabled()) {
				StringWriter sw = new StringWriter();
				ObjectSerializer.serialize(sw, resp,
						AISQNames.AIS_RP_ActiveNodes);
				log.debug(sw.toString());
			}
		} catch (Exception e) {
			// Any failure, including a malformed URL or a timeout, loads the preference file
			// instead.
			log.debug("AIS not reachable - use ais list from pref file.");
			readAISList();
		}
	}

	private void initThreadPool() {
		if (exec == null) {
			exec = Executors.newFixedThreadPool(NUMBER_AIS);
		}
	}

	/**
	 * Contacts the node with a plain stub that only checks host identity (see initAisPortType) and
	 * the two-second timeout.
	 */
	private GetResourcePropertyResponse getResourceProperty(String aisUrl,
			QName qname) throws MalformedURLException, ServiceException,
			RemoteException, InvalidResourcePropertyQNameFaultType,
			ResourceUnknownFaultType {
		AISPortType ais;
		ais = initAisPortType(aisUrl);
		((Stub) ais).setTimeout(TIMEOUT);

		return ais.getResourceProperty(qname);
	}

	private String checkResponseTimes() {
		initThreadPool();
		HashMap<String, Future<Long>> responseTimes = new HashMap<String, Future<Long>>();
		for (Iterator<String> it = aisList.iterator(); it.hasNext();) {
			String aisUrl = it.next();
			responseTimes.put(aisUrl, exec.submit(new AISPing(aisUrl)));
		}
		Thread.yield();
		// Polls the futures until one succeeds or all have been dropped; a ping that threw is
		// removed, so a node that fails fast never wins.
		while (!responseTimes.isEmpty()) {
			for (Iterator<String> it = responseTimes.keySet().iterator(); it
					.hasNext();) {
				String aisUrl = it.next();
				Future<Long> future = responseTimes.get(aisUrl);
				if (future.isDone()) {
					try {
						Long responseTime = future.get();
						// The first future seen done with a duration of zero or more wins, e.g.
						// nodes answering after 300 ms and 900 ms give the 300 ms node; all other
						// pings are then cancelled.
						if (responseTime >= 0) {
							cancelAllTasks(responseTimes.values());
							log.debug("Ais Url: " + aisUrl + " won");
							return aisUrl;
						}
						it.remove();
					} catch (InterruptedException e) {
						e.printStackTrace();
						it.remove();
					} catch (ExecutionException e) {
						e.printStackTrace();
						it.remove();
					}
				} else {
					if (future.isCancelled()) {
						it.remove();
					}
				}
			}
		}
		// Reached only when every ping failed; the map is empty here, so this just shuts the pool
		// down.
		cancelAllTasks(responseTimes.values());
		return null;
	}

	private void cancelAllTasks(Collection<Future<Long>> responseTimes) {
		for (Iterator<Future<Long>> iterator = responseTimes.iterator(); iterator
				.hasNext();) {
			Future<Long> f = iterator.next();
			// cancel(true) also interrupts pings that are still waiting on a slow node.
			boolean success = f.cancel(true);
			if (success) {
				log.debug("Task successfully cancelled");
			} else {
				log.debug("Task could not be cancelled");
			}
		}
		// Clearing exec lets initThreadPool build a new pool on the next round.
		exec.shutdown();
		exec = null;
	}

	/**
	 * Builds a stub for the selected node with the caller's security settings.
	 */
	public AISPortType getAISPortType(boolean useSecurity, String serviceCert,
			SecurityEnum sec) throws MalformedURLException, ServiceException {
		return AISHelper.getAISPortType(mainAis, useSecurity, serviceCert,
				sec);
	}

	private AISPortType initAisPortType(String aisUrl)
			throws MalformedURLException, ServiceException {
		// No message-level security, but host authorization, so a node is accepted only if its
		// certificate matches its host name.
		AISPortType ais = AISHelper.getAISPortType(aisUrl, false, null,
				SecurityEnum.TRANSPORT);
		((javax.xml.rpc.Stub) ais)._setProperty("org.globus.security.authorization",
				HostAuthorization.getInstance());
		return ais;
	}

	/**
	 * Simple thread to ping affected services
	 */
	private class AISPing implements Callable<Long> {
		String aisUrl;

		public AISPing(String url) {
			this.aisUrl = url;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.concurrent.Callable#call()
		 */
		public Long call() throws Exception {
			log.debug("Call ais: " + aisUrl);
			long start = System.currentTimeMillis();
			String state;
			// Times one State property fetch; an exception here propagates and completes the
			// future with ExecutionException, which checkResponseTimes counts as failure.
			GetResourcePropertyResponse resp = getResourceProperty(aisUrl,
					AISQNames.AIS_RP_State);
			long duration = System.currentTimeMillis() - start;
			try {
				// The state is decoded only for the debug log, and a failure decoding it does not
				// change the returned duration.
				if (log.isDebugEnabled()) {
					state = (String) ObjectDeserializer.toObject(resp.get_any()[0], String.class);
					log.debug("AIS: " + aisUrl + " State: " + state + " Duration: " + duration);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new Long(duration);
		}

	}

	/**
	 * Read current ais list from preference file
	 */
	protected String readAISList() {
		FileReader fr = null;
		// Each line of ~/.ais/nodes is appended to aisList as one URL, after any nodes already
		// listed; a missing file only logs an error.
		String filename = System.getProperty("user.home") + "/" + AIS_NODE_FILE;
		try {
			fr = new FileReader(filename);

			// Read the file line by line
			BufferedReader br = new BufferedReader(fr);

			String nextLine = null;

			while ((nextLine = br.readLine()) != null) {
				log.debug("read: " + nextLine);
				aisList.add(nextLine);
			}
		} catch (IOException e) {
			log.error(e.getMessage());
			return null;
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Save current ais list to preference file
	 */
	protected void writeAISList() {
		Writer fw = null;
		String filename = System.getProperty("user.home") + "/" + AIS_NODE_FILE;
		String prefDir = System.getProperty("user.home") + "/" + PREF_DIR;
		try {
			File nodeFile = new File(filename);
			// Creates ~/.ais and the node file on first use; failures here are only printed, and
			// the write below reports its own error.
			if (!nodeFile.exists()) {
				File prefDirFile = new File(prefDir);
				prefDirFile.mkdir();
				nodeFile.createNewFile();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			// Overwrites the file with one URL per line in list order, so it mirrors aisList.
			fw = new FileWriter(filename);

			for (Iterator<String> it = aisList.iterator(); it.hasNext();) {
				String url = it.next();
				fw.write(url + "\n");
			}

		} catch (IOException e) {
			System.err.println("Could not write node list to preference");
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
		}

	}

}

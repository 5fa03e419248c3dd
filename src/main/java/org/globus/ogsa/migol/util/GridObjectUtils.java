package org.globus.ogsa.migol.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

import javax.xml.namespace.QName;
import javax.xml.rpc.Stub;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.server.AxisServer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.ogsa.migol.exception.MigolException;
import org.globus.ogsa.migol.gridobjects.BwUnit;
import org.globus.ogsa.migol.gridobjects.CpuSpeedUnit;
import org.globus.ogsa.migol.gridobjects.FileContainer;
import org.globus.ogsa.migol.gridobjects.GridServiceObject;
import org.globus.ogsa.migol.gridobjects.MachineContainer;
import org.globus.ogsa.migol.gridobjects.MachineProfile;
import org.globus.ogsa.migol.gridobjects.ResourceContainer;
import org.globus.ogsa.migol.gridobjects.ResourceProfile;
import org.globus.ogsa.migol.gridobjects.ServiceContainer;
import org.globus.ogsa.migol.gridobjects.ServiceProfile;
import org.globus.ogsa.migol.gridobjects.ServiceType;
import org.globus.ogsa.migol.gridobjects.ServiceTypeArray;
import org.globus.ogsa.migol.gridobjects.SizeUnit;
import org.globus.ogsa.migol.gridobjects.TimeUnit;
import org.globus.wsrf.encoding.ObjectDeserializer;
import org.globus.wsrf.impl.security.authorization.HostAuthorization;
import org.globus.wsrf.impl.security.authorization.NoAuthorization;
import org.globus.wsrf.impl.security.authorization.SelfAuthorization;
import org.globus.wsrf.security.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public final class GridObjectUtils {

	static Log logger =
		LogFactory.getLog(GridObjectUtils.class.getName());

	/**
	 * Writes the object as literal XML under an unqualified gso element. The writer uses the
	 * platform default charset, and the file is closed even if serialisation fails.
	 */
	public static void serialize(GridServiceObject go, File file)
		throws IOException {
		MessageContext msgContext = new MessageContext(new AxisServer());
		// An empty encoding style gives literal XML with no SOAP encoding attributes.
		msgContext.setEncodingStyle("");
		QName goQName = new QName("", "gso");
		Writer fileWriter = new FileWriter(file);
		SerializationContext context =
			new SerializationContext(fileWriter, msgContext);
		context.setPretty(true);
		// Shared objects are written inline instead of as multi-ref hrefs, so the output reads
		// back as a single tree.
		context.setDoMultiRefs(false);
		Serializer ser =
			GridServiceObject.getSerializer(
				null,
				GridServiceObject.class,
				goQName);
		try {
			ser.serialize(goQName, null, go, context);
		} finally {
			fileWriter.close();
		}
	}

	public static String serializeToString(GridServiceObject go)
		throws IOException {
		MessageContext msgContext = new MessageContext(new AxisServer());
		QName goQName = new QName("", "gso");
		StringWriter stringWriter = new StringWriter();

		// Omits xsi:type attributes from the output.
		msgContext.setProperty("sendXsiTypes", "false");
		msgContext.setEncodingStyle("");
		SerializationContext context =
			new SerializationContext(stringWriter, msgContext);
		context.setPretty(true);
		// No XML declaration, so the string can be embedded in another document.
		context.setSendDecl(false);
		context.setDoMultiRefs(false);

		System.out.println("Send XSI?:" + context.shouldSendXSIType());
		Serializer ser =
                GridServiceObject.getSerializer(
                        null,
                        GridServiceObject.class,
                        goQName);
		ser.serialize(goQName, null, go, context);
		String goString = stringWriter.toString();
		stringWriter.close();

		return goString;
	}

	/**
	* Deserializes a xml file into a <code>GridServiceObject</code>.
	*
	* @param f                the xml file that is to be deserialized.
	* @return the generated GridServiceObject
	* @exception AxisFault <code>AxisFault</code>
	* @exception Exception <code>Exception</code>
	*/
	public static GridServiceObject deserialize(File f)
		throws AxisFault, Exception {
		FileInputStream is = new FileInputStream(f);
		try {
			return deserialize(is);
		} finally {
			is.close();
		}
	}

	/**
	* Deserializes a xml file into a <code>GridServiceObject</code>.
	*
	* @param is                the inputstream object that is to be deserialized into a GridServiceObject.
	* @return the generated GridServiceObject
	* @exception AxisFault <code>AxisFault</code>
	* @exception Exception <code>Exception</code>
	*/
	public static GridServiceObject deserialize(InputStream is)
		throws AxisFault, Exception {
		InputSource inputSource = new InputSource(is);
		return (GridServiceObject) ObjectDeserializer.deserialize(
				inputSource,
				GridServiceObject.class);
	}

	/**
	* Deserializes a xml file into a <code>GridServiceObject</code>.
	*
	* @param e                the Element that is to be deserialized into a GridServiceObject.
	* @return the generated GridServiceObject
	* @exception AxisFault <code>AxisFault</code>
	* @exception Exception <code>Exception</code>
	*/
	public static GridServiceObject deserialize(Element e)
		throws AxisFault, Exception {
		// The element is wrapped in a SOAP envelope and parsed again, so that Axis can bind it to
		// the GSO type.
		QName goQName = new QName("http://migol.ogsa.globus.org/GridObject", "gso");
		SOAPEnvelope env1 = new SOAPEnvelope();
		env1.addBodyElement(new SOAPBodyElement(e));
		return (GridServiceObject) deserializeFromSOAPReader(
			new BufferedReader(
				new StringReader(env1.toString())),
			goQName,
			GridServiceObject.class);
	}

	public static GridServiceObject deserialize(Document gsoDoc)
		throws Exception {
		// Takes the first gso element in MIGOL_GSO_NS. If there is none, item(0) is null and
		// getAttribute throws a NullPointerException.
		Element element =
			(Element) gsoDoc
				.getElementsByTagNameNS(MigolConstants.MIGOL_GSO_NS, "gso")
				.item(
				0);

		logger.debug(
			"read gso "
				+ element.getAttribute("label"));

		GridServiceObject gso = deserialize(element);

		// This string is built even when debug is off, so the object needs a service container
		// with a service profile.
		logger.debug(
			"read Grid Object: "
				+ gso.getLabel()
				+ "/GSH: "
				+ gso
					.getServiceContainer()
					.getServiceProfile()
					.getBinding());
		return gso;
	}

	public static Object deserializeFromSOAPReader(Reader reader, QName qname, Class cl)
		throws Exception, AxisFault {

		MessageContext msgContext = new MessageContext(new AxisServer());

		DeserializationContext dser =
			new DeserializationContext(new InputSource(reader), msgContext, "request");

		dser.parse();
		SOAPEnvelope env = dser.getEnvelope();

		// The first body element must be an RPCElement, otherwise the cast throws
		// ClassCastException.
		RPCElement rpcElem = (RPCElement) env.getFirstBody();
		return rpcElem.getValueAsType(qname, cl);
	}

	/**
	 * Builds a skeleton in which all four containers and the resource and service profiles are
	 * non-null. The only service type is Grid_Service.
	 */
	public static GridServiceObject createGridServiceObject() {
		GridServiceObject gso = new GridServiceObject();
		ResourceContainer rc = new ResourceContainer();
		ServiceContainer sc = new ServiceContainer();
		MachineContainer mc = new MachineContainer();
		FileContainer fc = new FileContainer();

		ResourceProfile rp = new ResourceProfile();
		rc.setResourceProfile(rp);

		ServiceProfile sp = new ServiceProfile();
		ServiceTypeArray sta = new ServiceTypeArray();
		ServiceType[] st = { ServiceType.Grid_Service };
		sta.setType(st);
		sp.setTypes(sta);
		sc.setServiceProfile(sp);

		gso.setResourceContainer(rc);
		gso.setServiceContainer(sc);
		gso.setMachineContainer(mc);
		gso.setFileContainer(fc);
		return gso;
	}

	/**
	 * Use this method to receive a initial <code>MachineProfile</code> obejects.
	 * For every current machine only one <code>MachineProfile</code> is needed. 
	 * 
	 * @return the MachineProfile of the current machine
	 */
	public static MachineProfile getCurrentMachine() {
		MachineProfile machineProfile = new MachineProfile();
		try {
			machineProfile
				.setLabel(InetAddress.getLocalHost().getHostName());
			machineProfile
				.setIp(InetAddress.getLocalHost().getHostAddress());

			String hostname =
				InetAddress.getLocalHost().getCanonicalHostName();
			// A canonical name a.b.c gives hostname a and domain b.c. With no dot, both stay the
			// full name, because indexOf gives -1 and substring(0) keeps everything.
			int dot = hostname.indexOf(".");
			if (dot >= 0) {
				hostname = hostname.substring(0, dot);
			}
			String domain =
				InetAddress.getLocalHost().getCanonicalHostName();
			domain =
				domain.substring(domain.indexOf(".") + 1, domain.length());

			machineProfile.setHostname(hostname);
			machineProfile.setDomain(domain);

			machineProfile.setStartDate(Calendar.getInstance());
		} catch (UnknownHostException e) {

			e.printStackTrace();
		}
		machineProfile.setStartDate(Calendar.getInstance());
		return machineProfile;
	}

	/**
	 * Normalizes the provided value to MBit/s.
	 * 
	 * @param bw                the bandwidth
	 * @param bwu                the used unit
	 * @return float representing the value in MBit/s
	 * @throws MigolException
	 */
	public static float normalizeBandwidth(float bw, BwUnit bwu)
		throws MigolException {
		// Divides by 1000, not 1024. For example, 2500 kbit_s gives 2.5 and 1000000 bit_s gives
		// 1.0. A null unit throws a NullPointerException.
		if (!bwu.toString().equals("Mbit_s")) {
			if (bwu.toString().equals("kbit_s"))
				bw = bw / (1000);
			else if (bwu.toString().equals("bit_s"))
				bw = bw / (1000 * 1000);
			else {
				throw new MigolException("Bandwith Unit not supported.");
			}
		}
		return bw;
	}

	/**
	 * Normalizes CPU Speeds to MHz
	 * 
	 * @param cpuSpeed                the speed to be normalized
	 * @param cpuSpeedUnit                the unit of the provided value
	 * @return the CPU speed in MHz
	 * @throws MigolException
	 */
	public static int normalizeCpuSpeed(
		int cpuSpeed,
		CpuSpeedUnit cpuSpeedUnit)
		throws MigolException {
		// For example, 3 GHz gives 3000. MHz passes through unchanged.
		if (cpuSpeedUnit.toString().equals("GHz")) {
			cpuSpeed = cpuSpeed * 1000;
		} else if (cpuSpeedUnit.toString().equals("MHz")) {
		} else {
			throw new MigolException("Cpu Speed Unit not support.");
		}
		return cpuSpeed;
	}

	/**
	 * This method sets all needed properties for a secure invocation from the
	 * client side using the <code>HostAuthorization</code> mode. This method 
	 * has to be used if the client wants to call a service with the same proxy 
	 * as the stub has. The server side, which is called by the client must be
	 * set by using {@link #makeSecureSelfAuth(Object)}.
	 * 
	 * @param stub                the stub object created by the clients factory. 
	 */
	public static void makeSecureHostAuth(Object stub) {
		((Stub) stub)._setProperty(
			"org.globus.security.secConv.msg.type",
			Constants.ENCRYPTION);
		((Stub) stub)._setProperty(
			"org.globus.security.authorization",
			HostAuthorization.getInstance());
		((Stub) stub)._setProperty("org.globus.gsi.mode", "gsifull");

	}

	/**
	 * This method sets all needed properties for a secure invocation from the
	 * client side using the <code>SelfAuthorization</code> mode. This method has to be 
	 * used if the client wants to call another service with its own proxy as the 
	 * stub has. The server side, which is called by the client must be set by using 
	 * {@link #makeSecureHostAuth(Object)}.
	 * 
	 * @param stub                the stub object created by the clients factory.
	 */
	public static void makeSecureSelfAuth(Object stub) {
		((Stub) stub)._setProperty(
			"org.globus.security.transport.type",
			Constants.ENCRYPTION);

		((Stub) stub)._setProperty(
			"org.globus.security.authorization",
			SelfAuthorization.getInstance());
	}

	/**
	 * Transport encryption with NoAuthorization, so the client does not authorise the service's
	 * identity.
	 */
	public static void makeSecure(Object stub) {
		((Stub) stub)._setProperty(
			"org.globus.security.transport.type",
			Constants.ENCRYPTION);

		((Stub) stub)._setProperty(
			"org.globus.security.authorization",
			NoAuthorization.getInstance());
	}

	/**
	 * Normalizes a provided value to MBytes.
	 * 
	 * @param size                the <code>int</code> value of the size to be normalized
	 * @param sizeUnit                the size of the provided size
	 * @return the size in MB
	 * @throws MigolException
	 */
	public static float normalizeSize(int size, SizeUnit sizeUnit)
		throws MigolException {
		// Tb and Gb are multiplied in int, which wraps above 2047 Tb or 2097151 Gb. For example, 2
		// Gb gives 2048.
		if (sizeUnit.toString().equals("Tb")) {
			size = size * (1024 * 1024);
		} else if (sizeUnit.toString().equals("Gb")) {
			size = size * 1024;
		} else if (sizeUnit.toString().equals("Mb")) {
		} else if (sizeUnit.toString().equals("kb"))
			return size / 1024f;
		else if (sizeUnit.toString().equals("b"))
			return size / (1024f * 1024);
		else {
			throw new MigolException("Size Unit not supported.");
		}
		return size;
	}

	/**
	 * Returns seconds. The multiplication is in int and wraps above 24855 d, 596523 h or 35791394
	 * min. For example, 2 h gives 7200.
	 */
	public static int normalizeTime(int time, TimeUnit timeUnit)
		throws MigolException {
		if (timeUnit.toString().equals("d")) {
			time = time * 24 * 60 * 60;
		} else if (timeUnit.toString().equals("h")) {
			time = time * 60 * 60;
		} else if (timeUnit.toString().equals("min")) {
			time = time * 60;

		} else if (timeUnit.toString().equals("s")) {
		} else {
			throw new MigolException("Size Unit not supported.");
		}
		return time;
	}

	/**
	 * Paths are relative to the working directory.
	 */
	public static void main(String[] args) throws AxisFault, Exception {
		GridServiceObject gso =
			GridObjectUtils.deserialize(new File("gso/mpi-app-gso.xml"));

		gso.setLabel("test");

		GridObjectUtils.serialize(gso, new File("gso/tmp.xml"));
		System.out.println(gso.getLabel());
	}

        /**
         * Every object reachable from gso must be Serializable, or writeObject throws
         * NotSerializableException, which is printed and rethrown.
         */
        public static GridServiceObject deepCopy(GridServiceObject gso) throws Exception {
            ObjectOutputStream oos = null;
            ObjectInputStream ois = null;

            try{
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(bos);
                oos.writeObject(gso);
                oos.flush();

                ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
                ois = new ObjectInputStream(bin);

                return (GridServiceObject)ois.readObject();
            }catch(Exception e){
                System.out.println("Exception in ObjectCloner = " + e);
                throw e;
            }finally{
                if (oos != null) {
                    oos.close();
                }
                if (ois != null) {
                    ois.close();
                }
            }
        }
}

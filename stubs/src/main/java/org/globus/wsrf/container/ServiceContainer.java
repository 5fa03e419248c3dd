// Stand-in for the GT4 Java WS Core container: serves the deployed services over HTTP with the Axis 1.4
// engine at http://host:port/wsrf/services/<service name>, loads them at start-up in deployment order,
// calls their ServiceLifecycle init/destroy (and those of the providers listed for a service), and binds
// the JNDI names they look up.
//
// usage: ServiceContainer [-h host] [-p port] [-d deployment.wsdd] [-c settings.properties] [name=value ...]
// Each service parameter "jndi.<name>" names a bean class: the container binds one at
// java:comp/env/services/<service name>/<name>, its properties set from the settings file and the
// name=value arguments. A service parameter "binding" names the port's deployment that WSDL2Java
// generated (wsdd/<binding>.wsdd): its operations and type mappings are deployed with the service.
// GSI authentication: when the setting "proxyFile" names a proxy credential file, every caller is
// authenticated as that credential's identity: the "callerSubject" of each call (the identity as principal,
// the GlobusGSSCredentialImpl as private credential), which is also the service and system subject.
package org.globus.wsrf.container;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.naming.Context;
import javax.security.auth.Subject;
import javax.xml.rpc.server.ServiceLifecycle;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.deployment.wsdd.WSDDConstants;
import org.apache.axis.deployment.wsdd.WSDDDocument;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.axis.utils.XMLUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.gsi.gssapi.jaas.GlobusPrincipal;
import org.globus.wsrf.config.ContainerConfig;
import org.globus.wsrf.impl.timer.TimerManagerImpl;
import org.globus.wsrf.impl.work.WorkManagerImpl;
import org.globus.wsrf.security.SecurityManager;
import org.ietf.jgss.GSSCredential;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ServiceContainer implements HttpHandler {

    public static final String SERVICES_PATH = "/wsrf/services/";
    private static final String JNDI_PREFIX = "jndi.";

    private static Log log = LogFactory.getLog(ServiceContainer.class.getName());

    private static final Map<String, Object> serviceObjects = new ConcurrentHashMap<String, Object>();
    private final List<ServiceLifecycle> started = new ArrayList<ServiceLifecycle>();
    private final Engine engine;
    private HttpServer server;
    private Subject callerSubject;

    /** the Axis engine, which lets the container set the current message context at start-up */
    static class Engine extends AxisServer {
        Engine(WSDDDocument deployment) {
            super(deployment.getDeployment());
        }

        static void setCurrent(MessageContext mc) {
            setCurrentMessageContext(mc);
        }
    }

    static Object getServiceObject(String service) {
        return service == null ? null : serviceObjects.get(service);
    }

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = 8080;
        String deployment = "etc/deploy-server.wsdd";
        String settingsFile = "etc/ais.properties";
        Properties overrides = new Properties();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-h")) {
                host = args[++i];
            } else if (args[i].equals("-p")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-d")) {
                deployment = args[++i];
            } else if (args[i].equals("-c")) {
                settingsFile = args[++i];
            } else if (args[i].indexOf('=') > 0) {
                overrides.setProperty(args[i].substring(0, args[i].indexOf('=')),
                                      args[i].substring(args[i].indexOf('=') + 1));
            } else {
                System.err.println("usage: ServiceContainer [-h host] [-p port] [-d deployment.wsdd] "
                                   + "[-c settings.properties] [name=value ...]");
                System.exit(1);
            }
        }
        Properties settings = new Properties();
        File file = new File(ContainerConfig.getBaseDirectory(), settingsFile);
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            settings.load(in);
            in.close();
        }
        settings.putAll(overrides);
        final ServiceContainer container = new ServiceContainer(
            new File(ContainerConfig.getBaseDirectory(), deployment), host, port, settings);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                container.stop();
            }
        });
    }

    public ServiceContainer(File deployment, String host, int port, Properties settings) throws Exception {
        ServiceHost.setHostAndPort(host, port);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ContainerContextFactory.class.getName());
        ContainerContextFactory.bind("java:comp/env/timer/ContainerTimer", new TimerManagerImpl());
        ContainerContextFactory.bind("java:comp/env/wm/ContainerWorkManager", new WorkManagerImpl());

        Document doc = XMLUtils.newDocument(new FileInputStream(deployment));
        List<Element> services = elements(doc.getDocumentElement(), "service");
        for (Element service : services) {
            String binding = parameter(service, "binding");
            if (binding != null) {
                InputStream in = getClass().getResourceAsStream("/wsdd/" + binding + ".wsdd");
                Element generated = elements(XMLUtils.newDocument(in).getDocumentElement(), "service").get(0);
                for (Element child : elements(generated, null)) {
                    // GetResourceProperty is answered by the provider, not by a method of the service
                    if (!child.getLocalName().equals("parameter")
                        && !child.getAttribute("name").equals("getResourceProperty")) {
                        service.appendChild(doc.importNode(child, true));
                    }
                }
            }
        }
        engine = new Engine(new WSDDDocument(doc));

        server = HttpServer.create(new InetSocketAddress(host, port), 50);
        server.createContext(SERVICES_PATH, this);
        // requests queue for a bounded pool of container threads, as in GT4
        server.setExecutor(Executors.newFixedThreadPool(20));

        String proxyFile = settings.getProperty("proxyFile");
        if (proxyFile != null) {
            X509Credential credential = new X509Credential(proxyFile.trim());
            callerSubject = new Subject();
            callerSubject.getPrincipals().add(new GlobusPrincipal(credential.getIdentity()));
            callerSubject.getPrivateCredentials().add(
                new GlobusGSSCredentialImpl(credential, GSSCredential.INITIATE_AND_ACCEPT));
            SecurityManager.setContainerSubject(callerSubject);
            log.info("Callers are authenticated as " + credential.getIdentity());
        }
        for (Element service : services) {
            load(service, settings);
        }
        server.start();
        log.info("Container started at " + ServiceHost.getBaseURL());
    }

    /** creates the service object, binds its JNDI resources and inits it and its providers */
    private void load(Element service, Properties settings) {
        String name = service.getAttribute("name");
        try {
            MessageContext mc = new MessageContext(engine);
            mc.setTargetService(name);
            Engine.setCurrent(mc);
            for (Element parameter : elements(service, "parameter")) {
                String key = parameter.getAttribute("name");
                if (key.startsWith(JNDI_PREFIX)) {
                    Object resource = Class.forName(parameter.getAttribute("value")).newInstance();
                    configure(resource, settings);
                    ContainerContextFactory.bind("java:comp/env/services/" + name + "/"
                                                 + key.substring(JNDI_PREFIX.length()), resource);
                }
            }
            List<String> classes = new ArrayList<String>();
            classes.add(parameter(service, "className"));
            String providers = parameter(service, "providers");
            if (providers != null) {
                Collections.addAll(classes, providers.trim().split("\\s+"));
            }
            for (String className : classes) {
                Object object = Class.forName(className).newInstance();
                if (serviceObjects.get(name) == null) {
                    serviceObjects.put(name, object);
                }
                if (object instanceof ServiceLifecycle) {
                    ((ServiceLifecycle) object).init(null);
                    started.add((ServiceLifecycle) object);
                }
            }
            log.info("Service " + name + " loaded");
        } catch (Exception e) {
            log.error("Service " + name + " could not be loaded: " + e, e);
        } finally {
            Engine.setCurrent(null);
        }
    }

    /** sets the bean's properties that the settings name */
    private static void configure(Object bean, Properties settings) throws Exception {
        for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
            String value = settings.getProperty(pd.getName());
            Method setter = pd.getWriteMethod();
            if (value == null || setter == null) {
                continue;
            }
            Class<?> type = setter.getParameterTypes()[0];
            value = value.trim();
            Object arg = type == int.class ? Integer.valueOf(value)
                : type == long.class ? Long.valueOf(value)
                : type == boolean.class ? Boolean.valueOf(value) : (Object) value;
            setter.invoke(bean, arg);
        }
    }

    public void stop() {
        server.stop(0);
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).destroy();
            } catch (RuntimeException e) {
                log.error("destroy failed: " + e);
            }
        }
        started.clear();
    }

    /** one SOAP call: the HTTP request goes through the Axis engine to the service */
    public void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        Message response;
        int status = 200;
        try {
            MessageContext mc = new MessageContext(engine);
            mc.setTransportName("http");
            // Every call carries the same subject, taken from the proxyFile setting, and no TLS or
            // GSI handshake checks the real client, unlike the GT4 container in its secure mode.
            if (callerSubject != null) {
                mc.setProperty("callerSubject", callerSubject);
            }
            mc.setRequestMessage(new Message(exchange.getRequestBody(), false,
                exchange.getRequestHeaders().getFirst("Content-Type"), null));
            mc.setProperty(Constants.MC_REMOTE_ADDR,
                exchange.getRemoteAddress().getAddress().getHostAddress());
            mc.setProperty(MessageContext.TRANS_URL,
                "http://" + exchange.getRequestHeaders().getFirst("Host") + path);
            String action = exchange.getRequestHeaders().getFirst(HTTPConstants.HEADER_SOAP_ACTION);
            if (action != null) {
                mc.setSOAPActionURI(action.replace("\"", ""));
            }
            mc.setTargetService(path.substring(SERVICES_PATH.length()));
            engine.invoke(mc);
            response = mc.getResponseMessage();
        } catch (AxisFault fault) {
            response = new Message(fault);
            status = 500;
        } catch (Exception e) {
            response = new Message(AxisFault.makeFault(e));
            status = 500;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (response != null) {
                response.writeTo(bytes);
                exchange.getResponseHeaders().set("Content-Type",
                    response.getContentType(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS));
            }
            exchange.sendResponseHeaders(status, bytes.size() == 0 ? -1 : bytes.size());
            OutputStream out = exchange.getResponseBody();
            bytes.writeTo(out);
            out.close();
        } catch (Exception e) {
            log.error("could not send the response: " + e);
        } finally {
            exchange.close();
        }
    }

    private static String parameter(Element service, String name) {
        for (Element parameter : elements(service, "parameter")) {
            if (name.equals(parameter.getAttribute("name"))) {
                return parameter.getAttribute("value");
            }
        }
        return null;
    }

    /** the WSDD child elements of the given name (all of them for null), in document order */
    private static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && WSDDConstants.URI_WSDD.equals(child.getNamespaceURI())
                && (name == null || name.equals(child.getLocalName()))) {
                result.add((Element) child);
            }
        }
        return result;
    }
}

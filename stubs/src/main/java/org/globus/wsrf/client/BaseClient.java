// Stands in for the GT4 Java WS Core class org.globus.wsrf.client.BaseClient.
package org.globus.wsrf.client;

import javax.xml.rpc.Stub;

import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.types.URI.MalformedURIException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the command line clients of a service: parses the common options
 * (-s/--service &lt;url&gt;, -h/--help) and leaves the
 * remaining arguments to the client.
 */
public class BaseClient {

    static Log logger = LogFactory.getLog(BaseClient.class.getName());

    private Options options = new Options();

    private String customUsage = "";

    private EndpointReferenceType endpoint;

    public BaseClient() {
        Option service = new Option("s", "service", true, "URL of the service");
        service.setArgName("url");
        options.addOption(service);
        options.addOption("h", "help", false, "print this message");
    }

    /**
     * Sets the text that the usage message shows after the options.
     */
    public void setCustomUsage(String customUsage) {
        this.customUsage = customUsage;
    }

    /**
     * Parses the common options; prints the usage and exits on -h.
     * 
     * @return the parsed command line, whose remaining arguments are the client's
     */
    protected CommandLine parse(String[] args) throws Exception {
        CommandLine line = new GnuParser().parse(options, args);
        if (line.hasOption("h")) {
            displayUsage();
            System.exit(0);
        }
        // Only -s gives the endpoint in this stub, whereas the GT4 client can also read an
        // endpoint reference from a file given with -e.
        if (!line.hasOption("s")) {
            throw new ParseException("No service URL specified (-s <url>)");
        }
        try {
            endpoint = new EndpointReferenceType(new Address(line.getOptionValue("s")));
        } catch (MalformedURIException e) {
            throw new ParseException("Invalid service URL: " + line.getOptionValue("s"));
        }
        logger.debug("service " + endpoint.getAddress());
        return line;
    }

    /**
     * @return the endpoint of the service given with -s
     */
    public EndpointReferenceType getEPR() {
        return endpoint;
    }

    /**
     * Applies the options of the command line to a stub of the service: the
     * stand-in has none to apply.
     */
    public void setOptions(Stub stub) {
    }

    private void displayUsage() {
        new HelpFormatter().printHelp("java " + getClass().getName()
            + " -s <url> [options] " + customUsage, options);
    }
}

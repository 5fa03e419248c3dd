/*
 * Command-line client that checks one monitoring command, builds a stub to the monitorable service
 * from the endpoint BaseClient parses, and invokes checkService, checkPoint or destroy on it. main
 * calls execute, which runs parse to set the command fields, then createMonitorable, then
 * dispatches on the stored command and prints the result. execute returns SUCCESS or ERROR, and
 * ERROR is null.
 */
package org.globus.ogsa.migol.util;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.xml.rpc.Stub;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.globus.axis.util.Util;
import org.globus.ogsa.migol.monitorable.stubs.MonitorablePortType;
import org.globus.ogsa.migol.monitorable.stubs.service.MonitorableServiceAddressingLocator;
import org.globus.wsrf.client.BaseClient;
import org.oasis.wsrf.lifetime.Destroy;

public class MonitorableClient extends BaseClient {

    static Log logger =
        LogFactory.getLog(MonitorableClient.class);
    static {
        // Runs once, when the class loads, so the transport is registered before createMonitorable
        // builds any stub.
        Util.registerTransport();
    }

    /**
     * parse accepts only these names as the first positional argument, compared without case, so
     * CHECKSERVICE is accepted as well.
     */
    public static final String[] MONITORABLE_COMMANDS = {
        "checkService",
        "checkPoint",
        "destroy" };

    private static final String ERROR_MESSAGE_PREFIX = "Error: ";
    public static final String SUCCESS = "success";
    /**
     * Because ERROR is null, callers have to test a result with == or a null check; calling
     * ERROR.equals would throw a NullPointerException.
     */
    public static final String ERROR = null;

    private static final String usageDesc =  
        "<monitoring command> [command parameters]\n\n\n" + "Monitoring Commands and parameters: \n" + "    checkService \n" + "\t checkPoint\n" + "    destroy\n";

    
    private MonitorablePortType monitorable;

    private String monitorableCommand;

    /**
     * Positional arguments after the command; for checkService a b this holds {a, b}.
     */
    private String[] monitorableCommandOptions;

    private CommandLine cli;

    
    /**
     * Constructor
     * 
     */
    public MonitorableClient() {
        logger.debug("Constructor");
        setCustomUsage(usageDesc);
        
    }

    /**
     * <p>Main method to run MonitorableClient asa client.. </p>
     * 
     * @param args Command line arguments.
     */
    public static void main(String[] args) {

        if (args.length == 0) {
            args = new String[] { "" };
        }
        MonitorableClient client = new MonitorableClient();
        if (client.execute(args) == ERROR) {
            System.exit(1);
        }
    }

    public String execute(String[] args) {

        // A parse failure ends the process here with status 1 instead of returning ERROR.
        try {
            parse(args);
        } catch (Exception e) {
            System.err.println(ERROR_MESSAGE_PREFIX + e.getMessage());
            System.exit(1);
        }

        // Grab the handle to the Monitorable Service
        this.monitorable = this.createMonitorable();

        // Handle the command
        if (this.monitorable != null) {
            try {
                // parse has already matched the command against MONITORABLE_COMMANDS without case,
                // so one of these three branches runs before SUCCESS is returned.
                if (this.monitorableCommand.equalsIgnoreCase("checkService")) {
                    boolean result = this.monitorable.checkService(null);
                    System.out.println("Check service result: " + result);
                } else if (this.monitorableCommand.equalsIgnoreCase("checkPoint")) {
                    boolean result = this.monitorable.checkPoint(null);
                    System.out.println("Check point result: " + result);
                } else if (this.monitorableCommand.equalsIgnoreCase("destroy")) {
                    this.monitorable.destroy(new Destroy());
                    System.out.println("Destroyed service");
                }
                return SUCCESS;
            } catch (RemoteException e) {
                // RemoteException extends IOException, so this handler has to come first; it
                // returns ERROR at once, while the two later handlers fall through to the return
                // at the end of the method.
                System.err.println("Remote Exception on " + args[1] + ": " + e.getMessage());
                logger.error(e.getMessage());
                return ERROR;
            } catch (IOException ioe){
                System.err.println(ERROR_MESSAGE_PREFIX + ioe.getMessage());
                logger.error(ioe.getMessage()); 
            } catch (Exception e) {
                System.err.println(ERROR_MESSAGE_PREFIX + e.getMessage());
            	logger.error(e.getMessage());
            }
        }
        return ERROR;
    }

    private MonitorablePortType createMonitorable() {
        try {
            MonitorableServiceAddressingLocator
            loc =
                new MonitorableServiceAddressingLocator();
            // getEPR supplies the endpoint taken from the options BaseClient parsed, and
            // setOptions applies those parsed options to the new stub.
            this.monitorable = loc.getMonitorablePortTypePort(getEPR());    
            setOptions((Stub) this.monitorable);
        } catch (Exception e) {
            System.err.println("Check URL, usage: http://<server>:<port>");
            e.printStackTrace();
            // A null result makes execute skip the command and return ERROR.
            return null;
        }
        return this.monitorable;
    }

    /**
     * Parses the command line options and intializes the client.
     * 
     * @param args The command line arguments.
     * 
     * @throws Exception if the command line options cannot be parsed.
     */
    protected CommandLine parse(String[] args) throws Exception {

        boolean found = false;
        // BaseClient handles its own options first; only the leftover positional arguments are
        // read below.
        cli = super.parse(args);

        String[] commands = cli.getArgs();
        if (commands.length == 0) {
            throw new ParseException("No Monitorable service command specified");
        }

        for (int i = 0; i < MonitorableClient.MONITORABLE_COMMANDS.length; i++) {
            if (commands[0].compareToIgnoreCase(MonitorableClient.MONITORABLE_COMMANDS[i]) == 0) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new ParseException(
                "Command: " + commands[0] + " is not an Monitorable command. ");
        }

        this.monitorableCommand = commands[0];
        // Copies every argument after the command; with only a command given the array has length
        // zero and is never null.
        this.monitorableCommandOptions = new String[commands.length - 1];
        for (int j = 1; j < commands.length; j++) {
            this.monitorableCommandOptions[j - 1] = commands[j];
        }

        return cli;
    }

     
}

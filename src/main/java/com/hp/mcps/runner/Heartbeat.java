/*
 * Builds a heartbeat event's XML details from monitor state files that other code serializes to
 * disk. eventDetails calls four section builders in turn: ServiceGuard, Oracle, network and user
 * monitors. Each builder checks its enabling properties and directories, reads serialized lists or
 * strings through readObject, and pairs the lists by index into XML elements. Each element's ID
 * comes from SNManager, keyed by the item name plus a section suffix. A section that throws is
 * logged and left out, and building the event deletes the stop-sent marker file that MonitorStop
 * creates.
 */
package com.hp.mcps.runner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class Heartbeat extends AbstractEvent {

    protected LogErr lerr = LogErr.getInstance();

    public Heartbeat(long dateAsLong) throws Exception {
        super(dateAsLong);
        eventType = "Heartbeat";
    }

    String submitDataComment() {
        return "Heartbeat";
    }

    /**
     * The application identifier is read from the RunnerLongAppID property on each call rather
     * than held in a field.
     */
    String appID() {
        return SetProperties.getProperty("RunnerLongAppID");
    }

    /**
     * Reads exactly one serialized object from the file. The anonymous subclass passes every class
     * named in the stream to isStateClass before loading it, and throws InvalidClassException for
     * any class that fails. The stream is closed on both the success and the failure path, and the
     * caught exception is rethrown unchanged.
     */
    private Object readObject(String fileName) throws Exception {
        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(fileName)) {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isStateClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in state file");
                }
                return super.resolveClass(desc);
            }
        };
        Object o;
        try {
            o = ois.readObject();
        } catch (Exception e) {
            ois.close();
            throw e;
        }
        ois.close();
        return o;
    }

    /**
     * Reduces a serialized class name to its element class and accepts it only if that class sits
     * directly in java.lang, java.util or the package that holds Heartbeat. Subpackages such as
     * java.util.concurrent do not match, because the comparison is exact. For example,
     * "[Ljava.lang.String;" loses its bracket and its L and semicolon, leaving package
     * "java.lang", so it passes.
     */
    private static boolean isStateClass(String name) {
        String n = name;
        while (n.startsWith("[")) {
            n = n.substring(1);
        }
        if (n.startsWith("L") && n.endsWith(";")) {
            n = n.substring(1, n.length() - 1);
        } else if (n.length() == 1 && !n.equals(name)) {
            return true;
        }
        // Classes with no package are rejected.
        int dot = n.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String pkg = n.substring(0, dot);
        String ownName = Heartbeat.class.getName();
        String ownPkg = ownName.substring(0, ownName.lastIndexOf('.'));
        return pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals(ownPkg);
    }

    /**
     * Each entry in the monitor state directory is one user monitor. The file name serves as both
     * the monitor name and the sequence key, and the file's deserialized String is the state. A
     * file that fails to read, or that holds something other than a String, is logged and skipped
     * while the others still appear.
     */
    private String checkUserMonitors() throws Exception {
        String detailsStr = "";
        String runnerMonitorStateDir = SetProperties.getProperty("RunnerMonitorStateDir") + System.getProperty("file.separator");
        String[] list = new File(runnerMonitorStateDir).list();
        for (int i = 0; i < list.length; i++) {
            String monitorState = "";
            try {
                monitorState = (String) readObject(runnerMonitorStateDir + list[i]);
                detailsStr = detailsStr +
                        "<UserDefinedMonitor>" +
                        "<Name>" + list[i] + "</Name>" +
                        "<State>" + monitorState + "</State>" +
                        "<ID>" + SNManager.getInstance().getSequenceNumber(list[i]) + "</ID>" +
                        "</UserDefinedMonitor>";
            } catch (Exception e) {
                lerr.ler("Error reading User Monitor State " + list[i] + " :", e);
            }
        }
        return detailsStr;
    }


    /**
     * Network interfaces and their ping states are stored as two parallel lists that are matched
     * by index.
     */
    private String checkNetMonitors() throws Exception {
        String detailsStr = "";
        if (SetProperties.getProperty("RunnerNetMonitor").equals("True") &&
                new File(SetProperties.getProperty("RunnerNetDir")).exists()) {
            newLinkedList netInterfaces = new newLinkedList();
            newLinkedList pingStates = new newLinkedList();
            try {
                String runnerNetDir = SetProperties.getProperty("RunnerNetDir") + System.getProperty("file.separator");
                netInterfaces = (newLinkedList) readObject(runnerNetDir + "netInterfaces");
                pingStates = (newLinkedList) readObject(runnerNetDir + "pingStates");
            } catch (Exception e) {
                lerr.ler("Error reading Network object:", e);
                netInterfaces = new newLinkedList();
                pingStates = new newLinkedList();
            }
            // The name carries "Network" as a prefix while the sequence key carries it as a
            // suffix. For example, interface eth0 gives the name "Networketh0" and the key
            // "eth0Network".
            for (int i = 0; i < netInterfaces.size(); i++) {
                detailsStr = detailsStr +
                        "<UserDefinedMonitor>" +
                        "<Name>" + "Network" + netInterfaces.get(i) + "</Name>" +
                        "<State>" + pingStates.get(i) + "</State>" +
                        "<ID>" + SNManager.getInstance().getSequenceNumber(netInterfaces.get(i) + "Network") + "</ID>" +
                        "</UserDefinedMonitor>";
            }
        }
        return detailsStr;
    }

    /**
     * Uses the same parallel-list pattern as the network check, but entries are not wrapped one by
     * one. All Database, State and ID triples share a single Oracle element.
     */
    private String checkOracle() throws Exception {
        String detailsStr = "";
        if (SetProperties.getProperty("RunnerOracleMonitor").equals("True") &&
                new File(SetProperties.getProperty("RunnerOracleDir")).exists()) {
            newLinkedList dbs = new newLinkedList();
            newLinkedList states = new newLinkedList();
            try {
                String oracleDir = SetProperties.getProperty("RunnerOracleDir") + System.getProperty("file.separator");
                dbs = (newLinkedList) readObject(oracleDir + "dbs");
                states = (newLinkedList) readObject(oracleDir + "states");
            } catch (Exception e) {
                lerr.ler("Error reading Oracle object:", e);
                dbs = new newLinkedList();
                states = new newLinkedList();
            }
            for (int i = 0; i < dbs.size(); i++) {
                detailsStr = detailsStr +
                		"<Database>" + dbs.get(i) + "</Database>" +
                		"<State>" + states.get(i) + "</State>" +
                        "<ID>" + SNManager.getInstance().getSequenceNumber(dbs.get(i) + "Oracle") + "</ID>";
            }
        }
        // The Oracle wrapper is added only when at least one database was read, so an empty or
        // disabled section contributes nothing.
        if (detailsStr.length() > 0) {
            detailsStr = "<Oracle>" + detailsStr + "</Oracle>";
        }
        return detailsStr;
    }

    /**
     * Runs only when monitoring is enabled, the RunnerSG path and the state directory exist, and
     * the node-inactive marker file is absent. Package, state and assigned lists align by index,
     * as do the node and node-state lists.
     */
    private String checkServiceGuard() throws Exception {
        String detailsStr = "";
        if (SetProperties.getProperty("RunnerSGMonitor").equals("True") &&
                new File(SetProperties.getProperty("RunnerSG")).exists() &&
                new File(SetProperties.getProperty("RunnerSGDir")).exists() &&
                (!(new File(SetProperties.getProperty("RunnerSGNodeInactive")).exists()))) {
            String cluster = "";
            String clusterState = "";
            newLinkedList nodes = new newLinkedList();
            newLinkedList packages = new newLinkedList();
            newLinkedList pkgStates = new newLinkedList();
            newLinkedList assigned = new newLinkedList();
            newLinkedList nodeStates = new newLinkedList();
            try {
                String runnerSGDir = SetProperties.getProperty("RunnerSGDir") + System.getProperty("file.separator");
                packages = (newLinkedList) readObject(runnerSGDir + "packages");
                pkgStates = (newLinkedList) readObject(runnerSGDir + "states");
                assigned = (newLinkedList) readObject(runnerSGDir + "assigned");
                cluster = (String) readObject(runnerSGDir + "cluster");
                clusterState = (String) readObject(runnerSGDir + "cluster_state");
                nodes = (newLinkedList) readObject(runnerSGDir + "nodes");
                nodeStates = (newLinkedList) readObject(runnerSGDir + "nodes_states");
            } catch (Exception e) {
                lerr.ler("Error reading SG object:", e);
                nodes = new newLinkedList();
                packages = new newLinkedList();
                pkgStates = new newLinkedList();
                assigned = new newLinkedList();
                nodeStates = new newLinkedList();
            }
    		if (cluster.length() > 0) {
        		detailsStr = detailsStr + 
        		"<ServiceGuardCluster>" +
                "<Cluster>" + cluster + "</Cluster>" +
        		"<State>" + clusterState + "</State>" +
                "<ID>" + SNManager.getInstance().getSequenceNumber(cluster + "SGC") + "</ID>" +
                "</ServiceGuardCluster>";
    		}
            // The SGC, SGN and SGP suffixes on the sequence keys keep cluster, node and package
            // counters apart even when they share a name.
            for (int i = 0; i < nodes.size(); i++) {
                detailsStr = detailsStr + 
                		"<ServiceGuardNode>" +
                        "<Node>" + nodes.get(i) + "</Node>" +
                		"<State>" + nodeStates.get(i) + "</State>" +
                        "<ID>" + SNManager.getInstance().getSequenceNumber(nodes.get(i) + "SGN") + "</ID>" +
                        "</ServiceGuardNode>";
            }
            for (int i = 0; i < packages.size(); i++) {
                detailsStr = detailsStr + 
                		"<ServiceGuardPackage>" +
                        "<Package>" + packages.get(i) + "</Package>" +
                		"<State>" + pkgStates.get(i) + "</State>" +
                		"<Assigned>" + assigned.get(i) + "</Assigned>" +
                        "<ID>" + SNManager.getInstance().getSequenceNumber(packages.get(i) + "SGP") + "</ID>" +
                        "</ServiceGuardPackage>";
            }
    		// The Version wrapper is added only when at least one element was produced.
    		if (detailsStr.length() > 0) {
    			detailsStr = "<ServiceGuard><Version>" + SetProperties.getProperty("RunnerSGAppVersion") + "</Version>" + detailsStr + "</ServiceGuard>";
    		}
        }
        return detailsStr;
    }

    /**
     * Sections are appended in a fixed order after the Interval. Each runs in its own try block,
     * so a failing builder drops only its own part.
     */
    public String eventDetails() {
        String detailsStr =
    		"<Interval>" + SetProperties.getProperty("RunnerHeartBeatInterval") + "</Interval>";
        try {
            detailsStr = detailsStr + checkServiceGuard();
        } catch (Exception e) {
            lerr.ler("Error returned from checkServiceGuard: ", e);
        }
        try {
            detailsStr = detailsStr + checkOracle();
        } catch (Exception e) {
            lerr.ler("Error returned from checkOracle: ", e);
        }
        try {
            detailsStr = detailsStr + checkNetMonitors();
        } catch (Exception e) {
            lerr.ler("Error returned from checkNetMonitors: ", e);
        }
        try {
            detailsStr = detailsStr + checkUserMonitors();
        } catch (Exception e) {
            lerr.ler("Error returned from checkUserMonitors: ", e);
        }
		// The System sequence number is requested after every section has taken its own numbers.
		String eventDetailsStr = 
			"<EventDetails>" +
				"<ID>" + SNManager.getInstance().getSequenceNumber("System") + "</ID>" +
				detailsStr +
			"</EventDetails>";
       	// Removes the marker that MonitorStop.eventDetails creates, so once a heartbeat is built,
       	// the stop no longer counts as sent. If the file is absent, delete simply returns false.
       	new File(SetProperties.getProperty("RunnerMonitorStopSentFile")).delete();
        return eventDetailsStr;
    }
}

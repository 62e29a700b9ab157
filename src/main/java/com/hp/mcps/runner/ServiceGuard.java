/*
 * Polls the command configured as RunnerSG, whose output headers match cmviewcl, and reports
 * cluster, node and package changes as events. Each cycle, readOut parses the output into
 * index-aligned lists: nodes with nodes_states, and packages with states and assigned. checkChange
 * then compares them with the previous snapshot using one concatenated fingerprint string. On a
 * difference, the snapshot is serialized into RunnerSGDir and reportDiffs logs found, changed and
 * removed events, with reasons taken from syslog and from a user reason file. run loads the
 * persisted snapshot before monitor starts the loop. The loop ends after RunnerContinuousErrorStop
 * consecutive poll failures.
 */
package com.hp.mcps.runner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// This class will manage the SG monitoring

public class ServiceGuard implements Runnable {
  
  Trace tr = Trace.getInstance(); 
  LogErr lerr = LogErr.getInstance();
  String cluster = "";
  String oldCluster = "";
  /**
   * Last non-empty cluster name seen, seeded from the persisted snapshot, so node and package
   * events still carry a cluster name when the current parse yields none.
   */
  String rcluster ="";
  String cluster_state = "";
  String oldCluster_state = "";
  /**
   * Current-cycle lists; nodes must stay the same length as nodes_states, and packages the same
   * length as states and assigned, because every loop pairs them by index.
   */
  newLinkedList nodes = new newLinkedList();
  /**
   * Last non-empty node list, passed with every package event.
   */
  newLinkedList rnodes = new newLinkedList();
  newLinkedList nodes_states = new newLinkedList();
  /**
   * Previous snapshot in the same parallel layout as the current lists.
   */
  newLinkedList oldNodes = new newLinkedList();
  newLinkedList oldNodes_states = new newLinkedList();
  newLinkedList packages = new newLinkedList();
  newLinkedList oldPackages = new newLinkedList();
  newLinkedList states = new newLinkedList();
  newLinkedList oldStates = new newLinkedList();
  newLinkedList assigned = new newLinkedList();
  newLinkedList oldAssigned = new newLinkedList();
  /**
   * readOut enters a section when a line starts with one of these headers; the two package headers
   * differ only in spacing.
   */
  String clusterHdr = "CLUSTER      STATUS";
  String nodeHdr = "  NODE         STATUS       STATE";
  String packageHdr = "    PACKAGE      STATUS       STATE        ";
  String packageHdr2 = "    PACKAGE        STATUS       STATE        ";
  /**
   * A line marks the node inactive only when both parts occur after its first character.
   */
  String inactiveStr1 = "cmviewcl :  Local node ";
  String inactiveStr2 = " is not currently an active member of a cluster.";
  /**
   * Fingerprints built by concatenating the cluster, node and package fields with no separators;
   * equal strings mean no change.
   */
  String newCompare = "";
  String oldCompare = "";
  /**
   * Consecutive failed polls; reset to 0 by any successful poll.
   */
  int continuousErrorCount = 0;
  boolean inactive = false;
  long pollCycles = 0;
  /**
   * Filled by determineReasons: reason is XML-like text, and planned is "Y", "N" or "".
   */
  String reason = "";
  String planned = "";
  /**
   * Progress marker inside readOldState, printed by run if reading the old state fails.
   */
  String step = "";
  /**
   * Set when the output has fewer than 4 lines; reportDiffs then stops after the cluster events,
   * and checkChange keeps the old snapshot.
   */
  boolean shortOutput = false;


/**
 * Returns the second blank-separated token, e.g. "node1   up   running" gives "up". It returns ""
 * when the trimmed line has no blank, and the whole remainder when there is no third token.
 */
private String parseState(String line) {
  String RetLine = line.trim();

  int f1 = RetLine.indexOf(" ");
  if (f1 > 0) {
    RetLine = RetLine.substring(f1,RetLine.length()).trim();
    int f2 = RetLine.indexOf(" ");
    if (f2 > 0) RetLine = RetLine.substring(0,f2);
  } else {
    lerr.ler("Can not find first blank after name in: "+line);
    return("");
  }

  return(RetLine);
}

/**
 * Appends the second token to states and the last token to assigned. For example, "pkg1  up
 * running  enabled  node2" adds "up" and "node2". Every failure path still appends "  " to both
 * lists, so they stay aligned with packages, which readOut fills through parseName.
 */
private void parsePackage(String line) {

  String RetLine = line;
  RetLine = RetLine.trim();
  int f1 = RetLine.indexOf(" ");
  if (f1 > 0) {
    RetLine = RetLine.substring(f1,RetLine.length()).trim();
    int f2 = RetLine.indexOf(" ");
    if (f2 > 0) {
      states.add(RetLine.substring(0,f2));

      // should be after the node
      f1 = RetLine.lastIndexOf(" ");
      if (f1 > 0) {
        assigned.add(RetLine.substring(f1+1,RetLine.length()));
      } else {
        lerr.ler("Can not find blank before assigned in: "+line);
        assigned.add("  ");
      }
    } else {
      lerr.ler("Can not find first blank after state in: "+line);
      states.add("  ");
      assigned.add("  ");
    }
  } else {
    lerr.ler("Can not find first blank after name in: "+line);
    states.add("  ");
    assigned.add("  ");
    return;
  }

  return;
}

/**
 * Deserializes one object from the named file inside RunnerSGDir.
 */
private Object readoldObject(String Filename) throws Exception {
  String sep = System.getProperty("file.separator");
  String fname = SetProperties.getProperty("RunnerSGDir") + sep + Filename;
  ObjectInputStream ois = new ObjectInputStream(new FileInputStream(fname));
  Object obj = ois.readObject();
  ois.close();
  return(obj);
}

/**
 * Loads the last persisted snapshot into the old* fields and builds oldCompare from it. When the
 * directory is missing or the node-inactive marker file exists, nothing is loaded and oldCompare
 * stays "", so the first successful poll is reported as a change.
 */
private void readOldState() throws Exception {

  step = "0";
  if (new File(SetProperties.getProperty("RunnerSGDir")).exists()) {
    if (!(new File(SetProperties.getProperty("RunnerSGNodeInactive")).exists())) {

      try {
        step = "1";
        oldCluster = (String) readoldObject("cluster");
        // rcluster and rnodes start from the stored names, so downtime events below have names to
        // report.
        rcluster = oldCluster;
        oldNodes = (newLinkedList) readoldObject("nodes");
        rnodes = oldNodes;
        oldPackages = (newLinkedList) readoldObject("packages");
        oldStates = (newLinkedList) readoldObject("states");
        oldAssigned = (newLinkedList) readoldObject("assigned");

        step = "2";
        String tmpdir = SetProperties.getProperty("RunnerSGDir") + System.getProperty("file.separator");
        step = "3";
        // Without a stored cluster_state, each node gets an empty state, which keeps the node
        // lists the same length for the check below.
        if (!(new File(tmpdir+"cluster_state")).exists()) {
          step = "5";
          oldCluster_state = "";
          for (int q = 0; q<oldNodes.size(); q++) {
            oldNodes_states.add("");
          }
        } else {
          step = "4";
          oldCluster_state = (String) readoldObject("cluster_state");
          oldNodes_states = (newLinkedList) readoldObject("nodes_states");
        }

      } catch (Exception e) {
        // Any read failure drops the whole old snapshot, so the next poll reports everything as
        // found.
        step = "6";
        lerr.ler("Error reading old SG info ",e);
        oldPackages = new newLinkedList();
        oldStates = new newLinkedList();
        oldAssigned = new newLinkedList();
        oldCluster = "";
        oldCluster_state = "";
        oldNodes = new newLinkedList();
        oldNodes_states = new newLinkedList();
      }

      // Lists whose lengths disagree cannot be paired by index, so both are discarded.
      if (oldNodes.size() != oldNodes_states.size()) {
        lerr.ler("SG inconsistency in nodes and node states");
        oldNodes.clear();
        oldNodes_states.clear();
      }

      if (oldPackages.size() != oldStates.size() || oldPackages.size() != oldAssigned.size()) {
        lerr.ler("SG inconsistency in packages, states and assigned");
        oldPackages.clear();
        oldStates.clear();
        oldAssigned.clear();
      }

      step = "7";
      // print out the old state
      dumpState();
    
      // check for cluster downtime
      step = "8";
      String ts_file = SetProperties.getProperty("RunnerTimeStampFile");
      // Downtime check: a timestamp file older than one RunnerCycleTime means the monitor was not
      // running. For example, a 300-second cycle gives 300000 ms, and a file last modified 600000
      // ms ago counts as downtime. The check is skipped when no packages were stored.
      if (oldStates.size() > 0 && (new File(ts_file)).exists()) {
        step = "9";
        long filetime = newFile.lastModified(ts_file);
        int k = Integer.parseInt(SetProperties.getProperty("RunnerCycleTime"))*1000;
        if ( k < (new java.util.Date().getTime() - filetime) ) {
      
          step = "10";
          // Downtime events are stamped with the modification time of RunnerLastDowntimeFile, not
          // the current time.
          filetime = newFile.lastModified(SetProperties.getProperty("RunnerLastDowntimeFile"));
          SGOther sg = new SGOther("Cluster Change",filetime,rcluster,"","Unmonitored","System Down","");
          sg.logEvent(true,false);
          // Node State
          step = "11";
          String hn = InetAddress.getLocalHost().getHostName().toLowerCase();
          for (int k1 = 0; k1 < oldNodes_states.size(); k1++) {
            String st = "Unmonitored";
            String nm = ((String) oldNodes.get(k1)).toLowerCase();
            // A node whose lowercased name occurs in the local hostname is reported "down"; other
            // nodes are "Unmonitored". An event is logged only when that differs from the stored
            // state.
            if (hn.indexOf(nm) > -1) st = "down";
            if (!(((String) oldNodes_states.get(k1)).equals(st))) {
              SGOther sgo = new SGOther("Cluster Node Change",filetime,rcluster,(String) oldNodes.get(k1),st,"System Down","");
              sgo.logEvent(true,false);
            }
          }

          // Package State
          step = "12";
          for (int k1 = 0; k1 < oldStates.size(); k1++) {
            SGPackage sgp = new SGPackage("Package Change",filetime,rcluster,rnodes,(String) oldPackages.get(k1),"Unmonitored",(String) oldAssigned.get(k1),"System Down","");
            sgp.logEvent(true,false);
          }

          // fake the states for the current monitoring 
          step = "13";
      
          // These states are persisted, so the next poll reports each transition out of
          // "Unmonitored".
          oldCluster_state = "Unmonitored";
          oldNodes_states.clear();
          for (int k1 = 0; k1<oldNodes.size(); k1++) {
            String st = "Unmonitored";
            String nm = ((String) oldNodes.get(k1)).toLowerCase();
            if  (hn.indexOf(nm) >-1) st = "down";
            oldNodes_states.add(st);
          }

          oldStates.clear();
          for (int k1 = 0; k1<oldPackages.size(); k1++) {
            oldStates.add("Unmonitored");
          }

          step = "14";
          saveObject("cluster_state", oldCluster_state);
          saveObject("nodes_states", oldNodes_states);
          saveObject("states", oldStates);
        } else {
          step = "15";
          pollCycles = Long.parseLong(SetProperties.getProperty("RunnerStartCycles")) + 1;
        }

      }

      step = "16";
      // Built in the same field order as newCompare in checkChange, so an unchanged cluster
      // produces an equal string.
      oldCompare = oldCluster + oldCluster_state;
      for (int k1 = 0; k1 < oldNodes.size(); k1++) {
        oldCompare = oldCompare + oldNodes.get(k1) + oldNodes_states.get(k1);
      }
      for (int k1 = 0; k1 < oldPackages.size(); k1++) {
        oldCompare = oldCompare + oldPackages.get(k1) + oldStates.get(k1) + oldAssigned.get(k1);
      }

    }
  }
}

private void saveObject(String Filename, Object Obj) throws Exception {
  String sep = System.getProperty("file.separator");
  String fname = SetProperties.getProperty("RunnerSGDir") + sep + Filename;
  File tf = new File(fname);
  // The old file is removed before it is rewritten.
  tf.delete();

  ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fname));
  oos.writeObject(Obj);
  oos.close();
}

private void saveState() throws Exception {
  String sgdir = SetProperties.getProperty("RunnerSGDir");
  File f = new File(sgdir);
  if (!(f.exists())) {
    if ( !(f.mkdir()) ) {
      lerr.ler("Unable to create SG dir");
      // The process exits when the state directory cannot be created.
      System.exit(1);
    }
  }

  saveObject("packages",packages);
  saveObject("states",states);
  saveObject("assigned",assigned);
  saveObject("cluster",cluster);
  saveObject("cluster_state",cluster_state);
  saveObject("nodes",nodes);
  saveObject("nodes_states",nodes_states);
}

private void dumpState() {
  tr.tr("oldCluster = "+oldCluster+"<- state ->"+oldCluster_state+"<-");
  for (int k = 0; k < oldNodes.size(); k++) {
    tr.tr("old Node ->"+oldNodes.get(k)+"<- state ->"+oldNodes_states.get(k)+"<-");
  }

  for (int k = 0; k < oldPackages.size(); k++) {
    tr.tr("old Package ->"+oldPackages.get(k)+"<- state ->"+oldStates.get(k)+"<- node ->"+oldAssigned.get(k)+"<-");
  }

  tr.tr("Cluster = "+cluster+"<- state ->"+cluster_state+"<-");
  for (int k = 0; k < nodes.size(); k++) {
    tr.tr("Node ->"+nodes.get(k)+"<- state ->"+nodes_states.get(k)+"<-");
  }

  for (int k = 0; k < packages.size(); k++) {
    tr.tr("Package ->"+packages.get(k)+"<- state ->"+states.get(k)+"<- node ->"+assigned.get(k)+"<-");
  }

  tr.tr("rCluster = "+rcluster+"<- state ->");
  for (int k = 0; k < nodes.size(); k++) {
    tr.tr("rNode ->"+rnodes.get(k)+"<- state ->");
  }
}

/**
 * First blank-separated token of the trimmed line, or "" with an error log when the line is a
 * single word.
 */
private String parseName(String line) {
  String RetLine = "";
  RetLine = line.trim();
  int f = RetLine.indexOf(" ");
  if (f > 0) {
    RetLine = RetLine.substring(0,f);
  } else {
    lerr.ler("Can not get name from line: "+line);
    return("");
  }

  return(RetLine);
}

/**
 * Line-driven state machine: a header line sets one section flag, and each later non-empty line is
 * parsed into that section until an empty line clears all flags. Data lines are checked before
 * headers, so a header-like line inside a section is parsed as data. In the cluster section each
 * line overwrites cluster. The lists are appended to, so the caller must empty them first.
 */
private void readOut(newLinkedList nl) {
  String line = "";
  boolean c = false;
  boolean n = false;
  boolean p = false;
  inactive = false;
  if (nl.size() < 4) shortOutput = true;
  else shortOutput = false;

  for (int k = 0; k < nl.size(); k++) {
    line = (String) nl.get(k);
    if (line.length() == 0) {
      c = false;
      n = false; 
      p = false;
    } else if (p) {
      packages.add(parseName(line));
      parsePackage(line);
    } else if (n) {
      nodes.add(parseName(line));
      nodes_states.add(parseState(line));
    } else if (c) {
      cluster = parseName(line);
      // rcluster is only updated with a non-empty name.
      if (cluster.length() > 0) rcluster = cluster;
      cluster_state = parseState(line);
    } else if (line.indexOf(clusterHdr) == 0) c = true;
    else if (line.indexOf(nodeHdr) == 0) n = true;
    else if (line.indexOf(packageHdr) == 0 || line.indexOf(packageHdr2) == 0) p = true;
    else if (line.indexOf(inactiveStr1) > 0 && line.indexOf(inactiveStr2) > 0) inactive = true;

  }
}

private void getState() {

  Exec exec = new Exec();
  newLinkedList nl;
  try {
    // A null result and an exception both count as one consecutive error; only a non-null result
    // is parsed and resets the count.
    nl = exec.exec("RunnerSG","RunnerSGTimeout");
    if (nl != null) {
      readOut(nl);
      continuousErrorCount = 0;
    } else {
      continuousErrorCount++;
    }
  } catch (Exception e) {
    lerr.ler("exec call generated error: ",e);
    continuousErrorCount++;
    return;
  }
}

/**
 * Sets reason and planned for the events of this cycle. Syslog lines within the last
 * RunnerSGSyslogInterval minutes that contain any search string are escaped, wrapped in Line tags
 * and set planned to "Y". A recent user reason file is then put in front of them. A missing syslog
 * file leaves planned "", and a failed read of the search file also leaves planned "".
 */
private void determineReasons() {

  reason = "";
  planned = "N";
  // get reason for failing from SYSLOG_FILE
  String sl = SetProperties.getProperty("RunnerSGSyslogFile");
  if (!(new File(sl).exists())) {
    if (reason.length() == 0) planned = "";
    return;
  }

  // get time
  long dt = new Date().getTime() - Integer.parseInt(SetProperties.getProperty("RunnerSGSyslogInterval"))*1000*60;

  // find reason
  newLinkedList nl = new newLinkedList();
  String line = "";
  try {
    // Search strings come from RunnerSGSyslogSearchFile, one per line.
    DataInputStream propFile = new DataInputStream(new FileInputStream(SetProperties.getProperty("RunnerSGSyslogSearchFile")));
    while ((line = propFile.readLine()) != null) {
      nl.add(line);
    }
    propFile.close();
  } catch (Exception e) {
    lerr.ler("Error with reading syslog service guard search File: ",e);
    planned = "";
    return;
  }

  line = "";
  try {
    DataInputStream propFile = new DataInputStream(new FileInputStream(SetProperties.getProperty("RunnerSGSyslogFile")));
    Calendar cal = Calendar.getInstance();
    // Syslog stamps carry no year, so the current year is prepended before parsing the first 15
    // characters.
    String mydate = new Integer(cal.get(Calendar.YEAR)).toString() + " ";
    SimpleDateFormat tsFormat = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
    while ((line = propFile.readLine()) != null) {
      if (line.length() > 20) {
        // A space-padded day is zero-filled for the dd pattern, e.g. "Jan  5 12:00:00" becomes
        // "Jan 05 12:00:00".
        if (line.indexOf("  ") == 3) line = line.substring(0,4)+"0"+line.substring(5,line.length());
        // date conversion
        long ldt = 0;
        try {
          ldt  = tsFormat.parse(mydate+line.substring(0,15)).getTime();
        } catch (Exception e) {
          tr.tr("Error converting syslog time stamp: "+line.substring(0,15)+" "+e.getMessage());
        }
        // Only lines newer than RunnerSGSyslogInterval minutes count, e.g. 10 means the last
        // 600,000 ms. A stamp that fails to parse leaves ldt at 0 and never matches. A line is
        // appended once for each search string it contains.
        if (ldt > dt) {
          for (int k1 = 0; k1<nl.size(); k1++) {
            if (line.indexOf((String) nl.get(k1))>-1) {
              // Ampersands are escaped first, so the entities added for angle brackets are not
              // escaped again.
              reason = reason+"<Line>"+line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</Line>";
              planned = "Y";
            }
          }
        }
      }
    }
    propFile.close();
  } catch (Exception e) {
    // A failed syslog read clears both reason and planned.
    tr.tr("Error reading syslog File for SG analysis, line->"+line+"<- "+e.getMessage());
    planned = "";
    reason = "";
  }

  // read user entered reason
  String sugr = SetProperties.getProperty("RunnerSGUserReasonFile");
  File fugr = new File(sugr);
  if (!(fugr.exists())) return;
  // A user reason file older than RunnerSGUserReasonTimeout seconds is deleted and ignored.
  int tugr = Integer.parseInt(SetProperties.getProperty("RunnerSGUserReasonTimeout"));
  if (tugr*1000 < (new java.util.Date().getTime() - fugr.lastModified()) ) {
    fugr.delete();
    return;
  }

  String userReason = "";
  line = "";
  int pland = 0;
  try {
    DataInputStream ufile = new DataInputStream(new FileInputStream(sugr));
    while ((line = ufile.readLine()) != null) {
      userReason = userReason+line;
      // planned takes the single character just before the closing Planned tag, e.g.
      // "<Planned>Y</Planned>" gives "Y"; the last line with the tag wins.
      pland = line.lastIndexOf("</Planned>");
      if (pland > 1) planned = line.substring(pland-1,pland);
    }
    ufile.close();
  } catch (Exception e) {
    tr.tr("Error reading SG user reason file, line->"+line+"<- "+e.getMessage());
  }

  reason = userReason+reason;
}

/**
 * Logs events comparing the current snapshot with the old one. Cluster handling has four cases:
 * same name (state change only), no old cluster (Found, then Change), no current cluster (Remove)
 * and a different name (Remove, Found, Change). planned is attached to a state change only when
 * the new state is "down". For an unchanged name in state "starting", it returns before any old
 * list is modified.
 */
private void reportDiffs() throws Exception {

  determineReasons();

  int k = 0;
  long dt = new java.util.Date().getTime();

  if (cluster.equals(oldCluster)) {
    if (!(cluster_state.equals(oldCluster_state))) {
      String plandu = "";
      if (cluster_state.equals("down")) plandu = planned;
      SGOther sg = new SGOther("Cluster Change",dt,cluster,"",cluster_state,reason,plandu);
      sg.logEvent(true,false);
      if (cluster_state.equals("starting")) return;
    } else {
      if (cluster_state.equals("starting")) return;
    }
  } else if (oldCluster.length() == 0) {
    SGOther sg = new SGOther("Cluster Found",dt,cluster,"","",reason,"Y");
    sg.logEvent(true,false);
    String plandu = "";
    if (cluster_state.equals("down")) plandu = planned;
    sg = new SGOther("Cluster Change",dt,cluster,"",cluster_state,reason,plandu);
    sg.logEvent(true,false);
  } else if (cluster.length() == 0) {
    SGOther sg = new SGOther("Cluster Remove",dt,oldCluster,"","",reason,planned);
    sg.logEvent(true,false);
  } else {
    SGOther sg = new SGOther("Cluster Remove",dt,oldCluster,"","",reason,"Y");
    sg.logEvent(true,false);
    sg = new SGOther("Cluster Found",dt,cluster,"","",reason,"Y");
    sg.logEvent(true,false);
    String plandu = "";
    if (cluster_state.equals("down")) plandu = planned;
    sg = new SGOther("Cluster Change",dt,cluster,"",cluster_state,reason,plandu);
    sg.logEvent(true,false);
  }

  if (shortOutput) return;

  // nodes
  if (nodes.size() > 0) rnodes = nodes;
  // Each matched old node is removed from the old lists, so whatever is left after this loop is
  // reported as removed. Because of this, the old lists no longer hold the previous snapshot
  // afterwards.
  for (k = 0; k < nodes.size(); k++) {
    int ncnt;
    if ( (ncnt = oldNodes.indexOf(nodes.get(k))) == -1) {
      SGOther sga = new SGOther("Cluster Node Found",dt,rcluster,(String) nodes.get(k),"",reason,"Y");
      sga.logEvent(true,false);
      String nst = (String) nodes_states.get(k);
      String plandu = "";
      if (nst.equals("down")) plandu = planned;
      sga = new SGOther("Cluster Node Change",dt,rcluster,(String) nodes.get(k),nst,reason,plandu);
      sga.logEvent(true,false);
    } else {
      if (!((String) nodes_states.get(k)).equals(oldNodes_states.get(ncnt))) {
        String nst = (String) nodes_states.get(k);
        String plandu = "";
        if (nst.equals("down")) plandu = planned;
        SGOther sga = new SGOther("Cluster Node Change",dt,rcluster,(String) nodes.get(k),nst,reason,plandu);
        sga.logEvent(true,false);
      }
      oldNodes.remove(ncnt);
      oldNodes_states.remove(ncnt);
    }
  }

  for (k = 0; k < oldNodes.size(); k++) {
    SGOther sg = new SGOther("Cluster Node Remove",dt,cluster,(String) oldNodes.get(k),"",reason,"Y");
    sg.logEvent(true,false);
  }

  // packages
  int ncnt;
  // Packages are matched by name in the same way; a state or assigned-node difference produces one
  // Package Change event.
  for (k = 0; k < packages.size(); k++) {
    if ( (ncnt = oldPackages.indexOf(packages.get(k))) == -1) {
      SGPackage sgp = new SGPackage("Package Found",dt,rcluster,rnodes,(String) packages.get(k),(String) states.get(k),(String) assigned.get(k),reason,"Y");
      sgp.logEvent(true,false);
    } else {
      String ostate = (String) states.get(k);
      String ostate2 = (String) oldStates.get(ncnt);
      String oassign = (String) assigned.get(k);
      String oassign2 = (String) oldAssigned.get(ncnt);

      if (!ostate.equals(ostate2) || !oassign.equals(oassign2) ) {
        String plandu = "";
        if (ostate.equals("down")) plandu = planned;
        SGPackage sgp = new SGPackage("Package Change",dt,rcluster,rnodes,(String) packages.get(k),(String) states.get(k),(String) assigned.get(k),reason,plandu);
        sgp.logEvent(true,false);
      }

      oldPackages.remove(ncnt);
      oldStates.remove(ncnt);
      oldAssigned.remove(ncnt);
    }
  }

  // Remaining old packages
  for (k = 0; k < oldPackages.size(); k++) {
    SGPackage sgp = new SGPackage("Package Remove",dt,rcluster,rnodes,(String) oldPackages.get(k),(String) oldStates.get(k),(String) oldAssigned.get(k),reason,"Y");
    sgp.logEvent(true,false);
  }

  // make sure the outq is sent to the ProcessQ
  Submit su = new Submit();
  // An empty submit makes sure queued events are sent on.
  su.SubmitData("",SetProperties.getProperty("RunnerLongAppID"));
}

/**
 * Builds newCompare from the current lists. When it differs from oldCompare, it saves the state
 * first (a failed save exits the process) and then reports the differences. Afterwards it rolls
 * the current cluster values into the old fields and gives the current fields fresh lists. The
 * fresh lists matter: old fields may now point to the previous current lists, and monitor clears
 * the current lists at the start of each cycle.
 */
private void checkChange() {

  newCompare = cluster + cluster_state;
  for (int k = 0; k < nodes.size(); k++) {
    newCompare = newCompare + nodes.get(k) + nodes_states.get(k);
  }
  for (int k = 0; k < packages.size(); k++) {
    newCompare = newCompare + packages.get(k) + states.get(k) + assigned.get(k);
  }

  if (newCompare.equals(oldCompare)) {
    tr.tr("No changes found");
  } else {
    tr.tr("found changes");
    try {
      saveState();
    } catch (Exception e) {
      lerr.ler("Error returned from attempting to save state: ",e);
      System.exit(1);
    }

    // log anomalies
    try {
      reportDiffs();
    } catch (Exception e) {
      lerr.ler("Error returned from attempting to reportDiffs: ",e);
    }

    // now save current data for old data
    if (cluster_state.equals("starting") || shortOutput) {
      // reset back because this cycle is not over
      oldCompare = cluster + cluster_state;
      for (int k = 0; k < oldNodes.size(); k++) {
        oldCompare = oldCompare + oldNodes.get(k) + oldNodes_states.get(k);
      }
      for (int k = 0; k < oldPackages.size(); k++) {
        oldCompare = oldCompare + oldPackages.get(k) + oldStates.get(k) + oldAssigned.get(k);
      }

    } else {
      oldCompare = newCompare;
      // The old lists are emptied and then replaced by the current lists themselves, not by
      // copies.
      oldNodes.clear();
      oldNodes = nodes;
      oldNodes_states.clear();
      oldNodes_states = nodes_states;
      oldPackages.clear();
      oldPackages = packages;
      oldStates.clear();
      oldStates = states;
      oldAssigned.clear();
      oldAssigned = assigned;
    }
  }
  oldCluster = cluster;
  cluster = "";
  oldCluster_state = cluster_state;
  cluster_state = "";
  nodes = new newLinkedList();
  nodes_states= new newLinkedList();
  packages= new newLinkedList();
  states = new newLinkedList();
  assigned = new newLinkedList();
}

private void monitor() {
  // RunnerSGInterval is in seconds and is converted to ms here.
  int pauset = Integer.parseInt(SetProperties.getProperty("RunnerSGInterval")) * 1000;
  int contErrors = Integer.parseInt(SetProperties.getProperty("RunnerContinuousErrorStop"));
  long stime = new java.util.Date().getTime();

  if (pauset <= 0) {
    lerr.ler("Service Guard Monitoring Interval must be greater than 0");
    return;
  }

  while (continuousErrorCount < contErrors) {

    cluster = "";
    cluster_state = "";
    nodes.clear();
    nodes_states.clear();
    packages.clear();
    states.clear();
    assigned.clear();
    newCompare = "";

    getState();

    File nif = new File(SetProperties.getProperty("RunnerSGNodeInactive"));
    // While the node is inactive, an inactive event is logged on each poll as long as the
    // RunnerSGNodeInactive file is absent, and nothing is compared.
    if (inactive == true) {
      if ( !(nif.exists()) ) {
        String hn = "";
        try {
          hn = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
          lerr.ler("get hostname error:",e);
          hn = "";
        }
        if (hn.indexOf(".") > 0) hn = hn.substring(0,hn.indexOf("."));
        try {
          SGOther sg = new SGOther("Cluster Node Inactive",new java.util.Date().getTime(),rcluster,hn,"","","");
          sg.logEvent();
        } catch (Exception e) {
          lerr.ler("New SGOther - Cluster Node Inactive event error",e);
        }

      }
    } else {
      nif.delete();
      // Changes are compared only after a successful poll.
      if (continuousErrorCount == 0) checkChange();
    }

    // sleep remaining part of cycle
    long dt = (new java.util.Date().getTime())-stime;
    // Sleeps for the rest of the interval, e.g. 60000 ms interval with 15000 ms spent sleeps
    // 45000. When polling took longer than the interval, it sleeps 100 ms.
    if ( dt > pauset) dt = pauset -100;
    pollCycles++;
    try {
      Thread.sleep(pauset - dt);
    } catch (Exception e) {
      lerr.ler("Error returned from sleep: ",e);
      System.exit(1);
    }
    stime = (new java.util.Date().getTime());
  }

    lerr.ler("Service Guard Monitoring Stopping, too many consequtive errors");
    // A final comparison against an empty snapshot runs once, so a previously known cluster is
    // reported as removed.
    cluster = "";
    cluster_state = "";
    nodes.clear();
    nodes_states.clear();
    packages.clear();
    states.clear();
    assigned.clear();
    newCompare = "";
    checkChange();

}

  /**
   * Runs monitoring only when it is enabled, the RunnerSG command exists and the config file
   * exists. Failing to read the old state exits the process. The thread then sleeps for
   * Long.MAX_VALUE ms instead of returning.
   */
  public void run() {

    if ((SetProperties.getProperty("RunnerSGMonitor")).equals("True")) {
      if ((new File(SetProperties.getProperty("RunnerSG"))).exists()) {
        if ( (new File(SetProperties.getProperty("RunnerSGConfigFile"))).exists()) {

          // read old values and continue
          try {
            readOldState();
          } catch (Exception e) {
            lerr.ler("Error returned from attempting to read old SG states: step = "+step+" ",e);
            System.exit(1);
          }
          monitor();
        } else {
          tr.tr("Service Guard is not configured on system");
        }
      } else {
        tr.tr("Service Guard not found on system");
      }
    } else {
      tr.tr("Service Guard Monitoring has been disabled");
    }

    try {
      Thread.sleep(java.lang.Long.MAX_VALUE);
    } catch (Exception e) {
      lerr.ler("Error returned from Service Guard sleep forever:",e);
    }
  }
}

package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.HgLogger;

/**
 * Audit trail of security changes, written to the log
 */
public class Audit {
  public static void record( DbConnection conn, String action, Object subject ) throws HgException {
    String user = conn.currentUser != null ? conn.currentUser.name : "";
    HgLogger.info( "AUDIT " + action + " " + subject + " by " + user );
  }
}

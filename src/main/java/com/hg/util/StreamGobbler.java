/*
 * Drains an input stream on its own thread into the public output buffer; callers start it, join
 * it, then read output, and a read error is logged, keeping the text gathered so far.
 */
package com.hg.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamGobbler extends Thread {
    private InputStream is;
    public StringBuffer output = new StringBuffer();
    
    public StreamGobbler(InputStream is) {
        this.is = is;
    }
    
    public void run() {
        try {
            BufferedReader br = 
               new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                output.append(line).append("\n");            
            }
        } catch (Exception ex) {
            HgLogger.error(ex);
        }
    }
}

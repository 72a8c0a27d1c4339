/*
 * Splits a mailto-style string into a recipient list, a subject and a body; the getters fall back
 * to the caller's default when no subject or body was given.
 */
package com.hg.util;

public class MailtoUrl {
  private String recipients;
  private String subject;
  private String body;
  
  public MailtoUrl(String mailto) {
    int qp = mailto.indexOf('?');
    // With qp > 0 a string starting with '?' is taken whole as recipients. For
    // a@x?cc=b@y&subject=Hi, recipients become a@x,b@y and subject is StringUtil.decode of Hi;
    // other parameters are ignored.
    if (qp > 0) {
      recipients = mailto.substring(0, qp);
      String[] parts = mailto.substring(qp + 1).split("&");
      for (int i = 0; i < parts.length; i++) {
        if (parts[i].startsWith("cc=")) {
          recipients += "," + parts[i].substring(3);
        } else if (parts[i].startsWith("bcc=")) {
          recipients += "," + parts[i].substring(4);
        } else if (parts[i].startsWith("subject=")) {
          subject = StringUtil.decode(parts[i].substring(8));
        } else if (parts[i].startsWith("body=")) {
          body = StringUtil.decode(parts[i].substring(5));
        }
      }
    } else {
      recipients = mailto;
    }
  }
  
  public String getRecipients() {
    return recipients;
  }
  
  public String getSubject(String defaultValue) {
    return subject != null ? subject : defaultValue;
  }
  
  public String getBody(String defaultValue) {
    return body != null ? body : defaultValue;
  }

}

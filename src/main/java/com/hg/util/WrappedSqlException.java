package com.hg.util;

import java.sql.SQLException;

//SQLException whose cause carries a separate message
public class WrappedSqlException extends SQLException
{
  private String causeMessage;
  
  public WrappedSqlException(String msg, String causeMessage)
  {
    super(msg);
    this.causeMessage = causeMessage;
  }
      
  /**
   * Each call returns a new Exception holding causeMessage, never the same object twice.
   */
  public Throwable getCause() 
  {
    return new Exception(causeMessage); //report the stored message as a new exception
  }
  
}

/*
 * Exception for launch failures; its package-private constructors pass message and cause to
 * FaspManagerException, so only this package can create it.
 */
package com.valrinex.faspmanager;

public class LaunchException
extends FaspManagerException
{
  private static final long serialVersionUID = 8503504824824561176L;
  
  LaunchException() {}
  
  LaunchException(String message)
  {
    super(message);
  }
  
  LaunchException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  LaunchException(Throwable cause)
  {
    super(cause);
  }
}

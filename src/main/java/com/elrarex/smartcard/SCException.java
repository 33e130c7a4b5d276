/*
 * Checked exception thrown by the card operations, carrying an optional message and an optional
 * wrapped cause.
 */
package com.elrarex.smartcard;

public class SCException
  extends Exception
{
	private static final long serialVersionUID = -7466330288320126152L;

	public SCException()
  {
  }
  
  public SCException(String message)
  {
    super(message);
  }
  
  public SCException(String message, Exception ie){
    super(message, ie);
  }
}

/*
 * Keeps a list of release versions, filled when an instance is constructed, and reports the newest
 * one.
 */
package isc;

import java.util.Vector;

public class IscVersion {
	public IscVersion( ){
		setVersion( );
	}

	private Vector version = new Vector();

	public void setVersion( ){
		
		version.add("16.06.24.02");
		
		version.add("16.08.03.01");
		version.add("16.08.25.02");
		
	}
	
	public String getVersion( ){

		// Returns the entry added last, so new versions belong at the end of setVersion.
		return (String)version.lastElement();
	}

	public static void main(String[] args){
		IscVersion iscVersion = new IscVersion( );

		System.out.println( "isc.jar version \"" +iscVersion.getVersion( ) +"\"");
		
	}
	
}

/*
 * Sends a short text message to one user as an XML instruction inside a ByteVector, through a
 * boolean request to the default server, and on success raises the recipient's interactivity
 * level.
 */
package garmeto.client;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.util.ByteVector;
import garmeto.util.xml.DOMTag;

public class MessageManager {
	
	public static boolean sendShortMessage(String to, String message){
		
		// Recipient IDs shorter than six characters and empty messages fail at once, before any
		// request is made.
		if(to == null || to.length() < 6)
			return false;
		if(message == null || message.length() <= 0)
			return false;
		
		DOMTag msgtag = new DOMTag("http://www.messenger.example", "message", "garmeto.server.instruction.Messenger", false, 2, true);
			
		msgtag.appendTag("uid", to.getClass().getName(), to);
		
		msgtag.appendTag("message", message.getClass().getName(), message);
		
		ByteVector bv = new ByteVector(1);
		
		bv.setInstruction(msgtag.toString().getBytes());
		
		boolean flag = ClientAdapter.booleanRequest(bv, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
		
		if(flag)
			InteractivityManager.updateInteractivityLevel(to);
		
		return flag;
		
	}
	
}

/*
 * Keeps a shared registry of peer listeners and announces local changes to each of them over UDP.
 * notifyEvent starts a repeating five-second Swing timer whose EventNoticeAction takes a snapshot
 * of the registry with toArray. For some events it first waits until the server shows the change,
 * then calls sendEvent once for each listener's GID. sendEvent opens a new UDP connection on each
 * call and reports failures in a dialog.
 */
package garmeto.client;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.net.UDPConnection;
import garmeto.client.widget.HIconSelector;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HServicePanel;
import garmeto.client.widget.panel.MyGalleryPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Timer;

public class PeerEventManager {
	
	private static Vector<PeerListener> grpl;

	static {
		
		grpl = new Vector<PeerListener>(5);
		
	}
	
	/**
	 * The check and the insert run under one lock, so two threads can't both add the same
	 * listener; a duplicate returns false.
	 */
	public static boolean add(PeerListener pl){
		
		synchronized(grpl){
			
			if(!grpl.contains(pl)){
				
				grpl.add(pl);
				
				return true;
				
			}
			
			return false;
			
		}
		
	}
	
	public static boolean contains(PeerListener pl){
		
		boolean returnFlag = false;
		
		synchronized(grpl){
			
			returnFlag = grpl.contains(pl);
			
		}
		
		return returnFlag;
		
	}
	
	/**
	 * An instance method because EventNoticeAction is an inner class that needs an enclosing
	 * PeerEventManager, which notifyEvent creates just for this.
	 */
	private EventNoticeAction getActionListener(int event){
		
		return new EventNoticeAction(event);
		
	}
	
	public static void remove(PeerListener pl){
		
		synchronized(grpl){
			grpl.remove(pl);
		}
		
	}
	
	public static void sendEvent(String gid, int eventid, String details){
		
		UDPConnection conn = new UDPConnection(ClientConstant.IM_SERVER, 13133, false);

		if(!conn.init()){
			HOptionDialog.showMessageDialog("Garmeto - IM Error", "Unable to initialize event reporting facilities.");
			return;
		}
		
		// Payload is gid:uid:displayName:eventid:details; a null details value, as notifyEvent
		// sends, appears as the text null.
		String str = gid;
		
		str += ":" + HLoginPanel.getUID();
		
		str += ":" + HServicePanel.getDisplayName();
		
		str += ":" + eventid + ":" + details;
		
		if(!conn.send(str.getBytes()))
			HOptionDialog.showMessageDialog("Garmeto - IM Error", "Unable to send event " + eventid + " to the IM server.");
		
		conn.cleanup();
		
	}
	
	/**
	 * Copying under the lock lets callers loop and send without holding it while other threads add
	 * or remove listeners.
	 */
	public static Object[] toArray(){
		
		Object[] objArray = null;
		
		synchronized(grpl){
			objArray = grpl.toArray();
		}
		
		return objArray;
		
	}
	
	public static void notifyEvent(int event){
		
		EventNoticeAction ena = new PeerEventManager().getActionListener(event);
		
		Timer timer = new Timer(5000, ena);
		
		ena.setTimer(timer);
		
		timer.setRepeats(true);
		
		timer.start();
		
	}
	
	private class EventNoticeAction implements ActionListener {
		
		private int event;
		
		private Timer timer;
		
		private int count;
		
		protected EventNoticeAction(int event){
			this.event = event;
		}
		
		public void actionPerformed(ActionEvent ae){
			
			Object[] objArray = PeerEventManager.toArray();
			
			if(objArray != null && objArray.length > 0){
				
				// The timer is stopped on the fifth tick, but that tick still checks and may send,
				// so the wait lasts at most about 25 s.
				if(++count > 4)
					timer.stop();
				
				// wait until the server reflects the local change before notifying peers
				if(event == 10){
					String altName = DataBrowsingManager.getDisplayName(HLoginPanel.getUID());
					if(HServicePanel.getDisplayName().compareTo(altName) != 0)
						return;
				} else if(event == 12) {
					String altStatus = DataBrowsingManager.getUserStatus(HLoginPanel.getUID());
					if(HIconSelector.getCurrentState().compareTo(altStatus) != 0)
						return;
				} else if(event == 14) {
					String picture = GalleryManager.grabDefaultPicture(HLoginPanel.getUID());
					if(MyGalleryPanel.getProfilePicture().compareTo(picture) != 0)
						return;
				}
				
				// Stopped before sending, so a matching tick sends only once.
				timer.stop();
				
				for(int i = 0; i < objArray.length; i++)
					PeerEventManager.sendEvent(((PeerListener) objArray[i]).getGID(), event, null);
			
			} else
				timer.stop();
			
		}
		
		public void setTimer(Timer aTimer){
			this.timer = aTimer;
		}
		
	}
	
}

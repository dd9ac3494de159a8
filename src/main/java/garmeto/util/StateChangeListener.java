/*
 * Turns a Swing action or a checkbox-style selection into a synchronize notice for one
 * PersistentState. When triggering is on, it creates an empty marker file named after the state's
 * persistent file, registers the state with SessionManager and calls every added ActionListener
 * with the state as source. With no PersistentState, or with triggering off, events do nothing.
 */
package garmeto.util;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.PersistentState;
import garmeto.client.SessionManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Vector;

public class StateChangeListener implements ItemListener, ActionListener
{
	private PersistentState persist;
	private boolean isTrigger;
	/**
	 * Marker folder; the name of each marker file is appended directly because the path already
	 * ends with a separator.
	 */
	private static final String stateFile = FileConstant.STATE_DIR+File.separator+"synchronize"+File.separator;
	private Vector<ActionListener> listeners;
	
	
	public StateChangeListener()
	{
		this(null);
	}
	
	
	public StateChangeListener(PersistentState p)
	{
		this(p, true);
	}
	
	
	public StateChangeListener(PersistentState p, boolean trigger)
	{
		persist = p;
		isTrigger = trigger;
		
		listeners = new Vector<ActionListener>();
	}
	
	
	public void addActionListener(ActionListener l)
	{
		synchronized (listeners)
		{
			listeners.add(l);
		}
	}
	
	
	public void actionPerformed(ActionEvent e)
	{
		createNotify();
	}
	
	
	private void createNotify()
	{
		if(persist != null)
		{
			if(isTrigger)
			{
				String path = persist.getPersistentFile();
				// Keeps only the last path segment, e.g. "/a/state/x.dat" gives "x.dat".
				String name = path.substring(path.lastIndexOf(File.separator)+1);
				
				File file = new File(stateFile+name);
				
				try
				{
					// Parent folders are created on demand; a failure is logged and registration
					// still proceeds.
					if(!file.exists())
					{
						file.getParentFile().mkdirs();						
						file.createNewFile();
					}				
				}
				catch (Exception e)
				{
					SystemLogger.printException(e);
				}
				
				SessionManager.addPersistentState(persist);
				notifyListeners(persist);
			}			
		}		
	}


	public void itemStateChanged(ItemEvent e)
	{		
		// Deselection events are ignored.
		if(e.getStateChange()==ItemEvent.SELECTED)
		{
			createNotify();
		}
	}
	
	
	public boolean isTrigger()
	{
		return isTrigger;
	}
	
	
	private void notifyListeners(Object source)
	{
		// A snapshot array is used, so listeners added during dispatch are called only from the
		// next notification.
		Object[] l = listeners.toArray();
		
		if(l!=null && l.length>0)
		{
			for(int i=0;i<l.length;i++)
			{
				((ActionListener)l[i]).actionPerformed(new ActionEvent(source,ActionEvent.ACTION_PERFORMED, "State Changed"));
			}
		}	
	}
	
	
	public void setTrigger(boolean trigger)
	{
		isTrigger = trigger;
	}
}

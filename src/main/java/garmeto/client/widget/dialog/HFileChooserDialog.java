/*
 * Wraps a single JFileChooser that can be shown in three modes: general files, images or audio.
 * Each show method reuses the existing chooser only when the current filter has the type that mode
 * installs; otherwise it builds a new chooser with that mode's filters. The reply of the last show
 * call decides whether getFile and getDirectory return the selection or null. The setters store
 * the mode and the accept-all flag so they also apply to choosers created later.
 */
package garmeto.client.widget.dialog;

import garmeto.client.ClientFrame;
import garmeto.util.filter.HAudioFilter;
import garmeto.util.filter.HDefaultFilter;
import garmeto.util.filter.HFileFilter;
import garmeto.util.filter.HImageFilter;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Description: Wraps a JFileChooser to choose either a file or directory.
 */
public class HFileChooserDialog{
	private JFileChooser chooser;
	private Window parent;
	private HFileFilter filter;
	/**
	 * reply starts as CANCEL_OPTION, so getters return null before any dialog is shown. mode
	 * defaults to 0, which is JFileChooser.FILES_ONLY.
	 */
	private int reply = JFileChooser.CANCEL_OPTION, mode; 
	private boolean isAll;
	
	public HFileChooserDialog(){
		parent = ClientFrame.getFrame();
	}
	
	public HFileChooserDialog(Frame f){
		parent = f;
	}
	
	public HFileChooserDialog(Dialog d){
		parent = d;
	}
	
	public void showChooser(){
		// Reset before showing, so a stale approval from an earlier call cannot leak through if
		// showing fails.
		reply = JFileChooser.CANCEL_OPTION;
		if (chooser == null || !(filter instanceof HDefaultFilter)){
			chooser = new JFileChooser();
			// With accept-all enabled no default filter is installed, so filter is not an
			// HDefaultFilter and the next showChooser call builds a new chooser again.
			if (!isAll){
				filter = new HDefaultFilter();
				chooser.setFileFilter(filter);
			}
			chooser.setDialogTitle("Select a file");
			chooser.setMultiSelectionEnabled(false);
		}
		chooser.setAcceptAllFileFilterUsed(isAll);
		chooser.setFileSelectionMode(mode);
		reply = chooser.showOpenDialog(parent);
	}
	
	public void showImageChooser(){
		reply = JFileChooser.CANCEL_OPTION;
		if (chooser == null || !(filter instanceof HImageFilter)){
			chooser = new JFileChooser();
			// The first filter, built with -1, is both the active filter and the first choosable
			// entry; the other indexes add their own entries to the list.
			filter = new HImageFilter(-1);
			chooser.setFileFilter(filter);
			chooser.addChoosableFileFilter(filter);
			chooser.addChoosableFileFilter(new HImageFilter(2));
			chooser.addChoosableFileFilter(new HImageFilter(0));
			chooser.addChoosableFileFilter(new HImageFilter(1));
			chooser.addChoosableFileFilter(new HImageFilter(3));
			chooser.setDialogTitle("Select an Image file");
			chooser.setMultiSelectionEnabled(false);
		}
		chooser.setAcceptAllFileFilterUsed(isAll);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		reply = chooser.showOpenDialog(parent);
	}
	
	public void showSoundChooser(){
		reply = JFileChooser.CANCEL_OPTION;
		if (chooser == null || !(filter instanceof HAudioFilter)){
			chooser = new JFileChooser();
			filter = new HAudioFilter(-1);
			chooser.setFileFilter(filter);
			chooser.addChoosableFileFilter(filter);
			chooser.addChoosableFileFilter(new HAudioFilter(2));
			chooser.addChoosableFileFilter(new HAudioFilter(1));
			chooser.addChoosableFileFilter(new HAudioFilter(3));
			chooser.addChoosableFileFilter(new HAudioFilter(4));
			chooser.addChoosableFileFilter(new HAudioFilter(0));
			chooser.setDialogTitle("Select an Audio file");
			chooser.setMultiSelectionEnabled(false);
		}
		chooser.setAcceptAllFileFilterUsed(isAll);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		reply = chooser.showOpenDialog(parent);
	}
	
	/**
	 * Returns the parent of the selected file, for example the folder containing a chosen image.
	 * It returns null when the dialog was not approved or nothing is selected.
	 */
	public File getDirectory(){
		if (reply != JFileChooser.APPROVE_OPTION)
			return null;
		File f = chooser.getSelectedFile();
		if (f!=null)
			return f.getParentFile();
		else
			return null;
	}
	
	public File getFile(){
		if (reply != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile();
	}
	
	/**
	 * Stored for showChooser, and applied right away if a chooser already exists; the image and
	 * audio choosers override it with FILES_ONLY.
	 */
	public void setFileSelectionMode(int mode){
		this.mode = mode;
		if (chooser!=null)
			chooser.setFileSelectionMode(mode);
	}
	
	public void setAcceptAllFileFilterUsed(boolean b){
		isAll = b;
		if (chooser!=null)
			chooser.setAcceptAllFileFilterUsed(b);
	}
}

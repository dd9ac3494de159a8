/*
 * Keeps a small undecorated window docked against the right edge of the screen. Retracted, it
 * shows only an 11-pixel slider button; extended, it grows 30 pixels wider to show a status button
 * over a background image. The slider switches between the two states through slideOut and
 * slideIn, which animate the bounds and keep the alt flag in step, and dragging the slider moves
 * the window up or down and marks it retracted. Clicking the status button opens a popup that can
 * show the main window, toggle always-on-top (stored as the presence of a state file), open a web
 * page, exit or pick an online status. After construction a timer retracts the bar once a session
 * ID exists.
 */
package garmeto.client;

import garmeto.ResourceLocater;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.client.widget.HIconSelector;
import garmeto.client.widget.HMenuBar;
import garmeto.client.widget.factory.SystemTrayFactory;
import garmeto.client.widget.panel.HCanvas;
import garmeto.util.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class LaunchBar extends JWindow {

	private static final long serialVersionUID = -2566179587296967233L;

	private Dimension screen;
	
	private final int width = 11;
	
	private final int height = 23;
	
	private final int extended = 30;
	
	private JButton slider;
	
	/**
	 * True while the bar is extended; slideOut sets it, and slideIn or any drag clears it. Every
	 * write and every check happens while holding this window's monitor, so a check and the slide
	 * it chooses run as one step.
	 */
	private boolean alt;	
	
	/**
	 * Static so setStatusIcon can change the icon without an instance, which means every LaunchBar
	 * shares this one button; it starts with the icon of the last ONLINE_STATE entry.
	 */
	private static JButton status = new JButton(HIconSelector.getStatusIcon(HIconSelector.ONLINE_STATE[HIconSelector.ONLINE_STATE.length - 1]));
	
	private JPopupMenu popup;
	
	private ClientFrame main;
	
	/**
	 * Its existence alone records that always-on-top is on; the constructor, the menu's check icon
	 * and setProperty all read it.
	 */
	private File sf;
	
	private JMenu stm;
	
	private ImageIcon ret = ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_retractbtn.png");
	
	private ImageIcon retOn = ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_retractbtn_on.png");
	
	private ImageIcon ext = ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_extendbtn.png");
	
	private ImageIcon extOn = ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_extendbtn_on.png");
	
	private Timer timer;
	
	public LaunchBar(ClientFrame main){
		
		// no owner: an owned window would hide with the main window it has to bring back
		super();
		
		setFocusableWindowState(true);
		
		setFocusable(true);
		
		this.main = main;
		
		screen = Toolkit.getDefaultToolkit().getScreenSize();
		
		sf = new File(SystemTrayFactory.ON_TOP_STATE_FILE);
		
		if(sf.exists())
			setAlwaysOnTop(true);
		else
			setAlwaysOnTop(false);
		
		initCommon();
		
		// Starting extended sets alt to true, so the timer's later check finds a bar to retract.
		slideOut();
		
		this.main.restoreLoginStatus();
		
		// First tick after 3.5 s, then every 1.5 s; SliderTimer stops it after at most ten ticks,
		// so the automatic retract can only happen within about 17 s (3.5 + 9 × 1.5).
		timer = new Timer(1500, new SliderTimer(this));
		
		timer.setInitialDelay(3500);
		
		timer.start();
		
	}
	
	private void initCommon(){
		
		Container contentPane = getContentPane();
		
		contentPane.setLayout(new BorderLayout());
		
		slider = new JButton(ret);
		
		slider.setBorder(new EmptyBorder(0,0,0,0));
		
		slider.setRolloverEnabled(true);
		
		slider.setRolloverIcon(retOn);
		
		slider.setPreferredSize(new Dimension(width, height));
		
		slider.addActionListener(new SlideAction(this));
		
		contentPane.add(slider, BorderLayout.WEST);
		
		// Initial placement is flush with the right edge and 50 pixels above the bottom; on a
		// 1920×1080 screen that is x = 1909, y = 1007.
		setBounds(screen.width - width, screen.height - height - 50, width, height);
		
		slider.addMouseMotionListener(new StickyMover(this));
		
		status.setFocusPainted(false);
		
		status.setContentAreaFilled(false);
		
		status.setBorder(new EmptyBorder(0,0,0,0));
		
		HCanvas canvas = new HCanvas(contentPane);
		
		canvas.setOpaque(false);
		
		canvas.setImage(ResourceLocater.getImage(FileConstant.MISC_DIR + "misc_launchpad.png"));
		
		canvas.setDisplayType(3);
		
		canvas.setPreferredSize(new Dimension(width,height));
		
		canvas.setLayout(new BorderLayout());
		
		canvas.add(status, BorderLayout.CENTER);
		
		contentPane.add(canvas, BorderLayout.CENTER);
		
		status.addActionListener(new MenuListener(this));
		
		popup = new JPopupMenu("Launch Bar Menu");
		
		initMenu();
		
	}
	
	/**
	 * Builds the popup from SystemTrayFactory.MENU_ITEM by position: index 2 becomes the status
	 * submenu, index 3 the always-on-top item whose icon reflects the state file, "#" entries
	 * become separators, and the rest become plain items sharing one MenuAction. The array must
	 * reach index 2, because the second loop fills stm with the MY_STATUS_MENU entries after the
	 * first loop; the submenu stays disabled until setEnabledStatus(true).
	 */
	private void initMenu(){
		
		JMenuItem item;
		
		MenuAction ma = new MenuAction();
		
		for(int i = 0; i < SystemTrayFactory.MENU_ITEM.length; i++){
			
			if(i == 2){
				
				stm = new JMenu(SystemTrayFactory.MENU_ITEM[i]);
				
				stm.setEnabled(false);
				
				popup.add(stm);
				
			} else if(i == 3){
				
				item = new JMenuItem(SystemTrayFactory.MENU_ITEM[i]);
				
				if(sf.exists())
					item.setIcon(HMenuBar.on);
				else
					item.setIcon(HMenuBar.off);
																
				item.addActionListener(ma);
				
				popup.add(item);
				
			} else if(SystemTrayFactory.MENU_ITEM[i].compareTo("#") == 0){
				popup.add(new JSeparator());
			} else {
				
				item = new JMenuItem(SystemTrayFactory.MENU_ITEM[i]);
								
				item.addActionListener(ma);
				
				popup.add(item);
				
			}
			
		}
		
		MyStatusAction msa = new MyStatusAction();
		
		for(int i = 0; i < ClientConstant.MY_STATUS_MENU.length; i++){
			
			item = new JMenuItem(ClientConstant.MY_STATUS_MENU[i]);
			
			item.addActionListener(msa);
			
			stm.add(item);
			
		}
		
	}
	
	public void setEnabledStatus(boolean b){
		stm.setEnabled(b);
	}
	
	public static void setStatusIcon(String state){
		status.setIcon(HIconSelector.getStatusIcon(state));
		status.revalidate();
		status.repaint();
	}
	
	/**
	 * Shrinks the window in 30 ms steps, using width 30 × i / 10 and moving the left edge right.
	 * It stops once the width drops below the slider's 11 pixels (at i = 3, width 9), then snaps
	 * to the 11-pixel retracted bounds at the right edge, keeping the current y. Finally it
	 * restores the ret icons and clears alt.
	 */
	private synchronized void slideIn(){
		
		int x = getX();
		
		int y = getY();
				
		int steps = 10;
		
		for(int i = steps;i > 0;i--){
			
			int wd = (extended*i)/steps;
			
			setBounds(x + width + ((extended - wd)), y, wd, height);
			
			if(wd < width)
				break;
			
			try {
				
				Thread.sleep(30);
				
			} catch(Exception e){}
			
		}
		
		setBounds(screen.width - width, y, width, height);
		
		slider.setIcon(ret);
		
		slider.setRolloverIcon(retOn);
		
		slider.revalidate();
		
		slider.repaint();
		
		alt=false;
		
	}
	
	/**
	 * Grows the window leftward from the right edge in eleven 20 ms steps, with width 11 + 30 × i
	 * / 10 going from 11 to 41 pixels. It then revalidates the window, switches to the ext icons
	 * and sets alt.
	 */
	private synchronized void slideOut(){
				
		int y = getY();
		
		int steps = 10;
		
		for(int i = 0;i < steps + 1;i++){
			
			int wd = (extended*i)/steps;
			
			setBounds(screen.width - width - wd, y, width + wd, height);
			
			if((steps%2) == 0){
				status.revalidate();
				status.repaint();
			}
			
			try {
				Thread.sleep(20);
			} catch(Exception s){}
			
		}
		
		invalidate();
			
		validate();
		
		repaint();
		
		slider.setIcon(ext);
		
		slider.setRolloverIcon(extOn);
		
		slider.revalidate();
		
		slider.repaint();
		
		alt=true;
		
	}
	
	/**
	 * The new state follows the value switchCheckStatus returns for the item. On true, the state
	 * file and its parent folders are created and both this window and ClientFrame go
	 * always-on-top; on false, the file is deleted and both drop it. If creating the file throws,
	 * neither window's flag changes.
	 */
	private void setProperty(JMenuItem item){
		
		// Tools or the tray may have switched it meanwhile
		item.setIcon(sf.exists() ? HMenuBar.on : HMenuBar.off);
		
		if(HMenuBar.switchCheckStatus(item)){
			
			try {
				
				sf.getParentFile().mkdirs();
				
				sf.createNewFile();
				
				ClientFrame.setAlwaysOnTop(true);
				
				setAlwaysOnTop(true);
				
				ClientFrame.setAlwaysOnTopStatus(true);
				
			} catch (IOException e) {				
			}
			
		} else {
			
			sf.delete();
			
			ClientFrame.setAlwaysOnTop(false);
			
			setAlwaysOnTop(false);
			
			ClientFrame.setAlwaysOnTopStatus(false);
			
		}
		
	}
	
	/**
	 * On the first tick that finds a session ID, it stops the timer and retracts the bar if it is
	 * still extended; count caps the timer at ten ticks either way.
	 */
	private class SliderTimer implements ActionListener {
		
		private Object parent;
		
		private int count;
		
		protected SliderTimer(Object parent){
			this.parent = parent;
		}
		
		public void actionPerformed(ActionEvent e) {
			
			count++;
			
			if(SessionManager.getSID() != null){
				
				timer.stop();
				
				// parent is this LaunchBar, the same monitor slideIn locks, so the alt check and
				// the slide are atomic against a click or a drag.
				synchronized(parent){
					if (alt)
						slideIn();
				}
				
			}
			
			if(count >= 10)
				timer.stop();
				
		}
		
	}
	
	private class SlideAction implements ActionListener {

		private Object parent;
		
		protected SlideAction(Object parent){
			this.parent = parent;
		}
		
		public void actionPerformed(ActionEvent event) {
			
			synchronized(parent){
				
				if (!alt)
					slideOut();
				else
					slideIn();
				
			}	
			
		}
		
	}
	
	/**
	 * Uses screen pointer positions rather than event coordinates, because the window moves under
	 * the mouse during a drag. Each drag event applies the pointer's vertical change since the
	 * last event and keeps x pinned to the right edge at the 11-pixel width.
	 */
	private class StickyMover implements MouseMotionListener {

		private Point prev;
		
		private Object parent;
		
		protected StickyMover(Object parent){
			this.parent = parent;
		}
		
		public void mouseDragged(MouseEvent e) {
			
			Point curr = MouseInfo.getPointerInfo().getLocation();
			
			if(prev != null){
				
				int py = (int) (getY() + (curr.getY() - prev.getY()));
				
				// Moves only while the whole window stays on screen; with a 1080-pixel screen, py
				// must lie between 1 and 1056.
				if(py > 0 && (py + height) < screen.height)
					setBounds(screen.width - width, py, width, height);
				
			}
			
			prev = curr;
			
			// A drag forces the retracted width, so alt and the slider icons are reset to match,
			// even when the position was rejected.
			synchronized(parent){
				
				alt = false;
				
				slider.setIcon(ret);
				
				slider.setRolloverIcon(retOn);
				
				slider.revalidate();
				
				slider.repaint();
				
			}		
			
		}

		/**
		 * Recording the hover position gives the first drag event a previous point to measure
		 * from.
		 */
		public void mouseMoved(MouseEvent e) {
			
			prev = MouseInfo.getPointerInfo().getLocation();
			
		}
		
	}
	
	private class MenuListener implements ActionListener {
		
		/**
		 * Screen size is read once, when the listener is built, and is used only to decide whether
		 * the popup opens above or below the button.
		 */
		private Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
		
		private Component c;
		
		protected MenuListener(Component c){
			this.c = c;
		}
		
		public void actionPerformed(ActionEvent arg0) {
			
			if(!popup.isVisible()){
				
				Rectangle sb = status.getBounds();
				
				Point ls = status.getLocationOnScreen();
				
				Point ms = c.getLocationOnScreen();
				
				// open below the button in the upper half of the screen, above it otherwise
				if((ls.y) < (sd.height/2))
					popup.show(c, ms.x, sb.y + sb.height);
				else
					popup.show(c, ms.x, sb.y - sb.height - 85);
				
			} else
				popup.setVisible(false);
			
		}
		
	}
	
	/**
	 * Matches the clicked item's text against MENU_ITEM positions 0, 3, 5 and 7, then calls
	 * slideIn; any other item only retracts the bar.
	 */
	private class MenuAction implements ActionListener {
		
		private BrowserLauncher browser = new BrowserLauncher();
		
		public void actionPerformed(ActionEvent ae) {
			
			JMenuItem source = (JMenuItem) ae.getSource();
			
			String text = source.getText();
			
			if(SystemTrayFactory.MENU_ITEM[0].compareTo(text) == 0){
				if(!main.isVisible())
					main.setVisible(true);
			} else if(SystemTrayFactory.MENU_ITEM[3].compareTo(text) == 0)
				setProperty(source);
			else if(SystemTrayFactory.MENU_ITEM[5].compareTo(text) == 0){
				browser.setURL("http://www.chatapp.example");
				browser.actionPerformed(ae);
			} else if(SystemTrayFactory.MENU_ITEM[7].compareTo(text) == 0){
				main.exit();
			}
				
			slideIn();		
			
		}
		
	}
	
	private class MyStatusAction implements ActionListener {
		
		public void actionPerformed(ActionEvent ae) {
			// A JMenuItem's action command defaults to its text, so the chosen label names the
			// status passed on.
			HIconSelector.updateOnlineStatus(((JMenuItem)ae.getSource()).getActionCommand());			
		}
		
	}

}

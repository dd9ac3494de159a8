/*
 * Shows a small always-on-top alert window in the bottom right corner of the screen, reporting a
 * user's status change or a new item, with up to two action buttons. The window slides up, stays
 * for about five seconds and then slides down and is disposed. The constructor builds the window
 * content through init and initContent and creates a Swing Timer whose ticks reach
 * actionPerformed, which calls setVisible. setVisible runs an AlertThread on a new low-priority
 * thread, so raise and lower can sleep between animation frames while each frame is applied on the
 * event dispatch thread. The same timer is stopped and restarted by the hover listener and the
 * function buttons, so any interaction resets the five-second countdown to hiding.
 */
package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.InboxManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.frame.HAlertWindow;
import garmeto.client.widget.panel.HPhotoFrame;
import garmeto.util.FileOperation;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class HAlertPopupWindow extends WindowAdapter implements ActionListener {
	/**
	 * Screen size read once in the constructor; raise uses it to place each frame, and the setters
	 * below change it.
	 */
	private double scrWidth;
	  
	private double scrHeight;
	
	/**
	 * The alert window itself; it is only made visible by the first raise frame and is disposed by
	 * lower or by windowClosing.
	 */
	private HAlertWindow win;
	
  /**
   * Single timer that drives both showing and hiding, depending on delay when it fires.
   */
  private Timer timer;	
  
	/**
	 * Full window size taken after the content is added; raise grows the height from 0 to wHeight
	 * and lower shrinks it from there.
	 */
	private int wWidth;
	
	private int wHeight;
	
  /**
   * 1 gives an alert with view-profile and bookmark buttons, 2 a contacts alert with a chat
   * button, and any other value a notification with no buttons.
   */
  private int alertType;
  
  /**
   * Non-negative while a delayed show is still pending; actionPerformed sets it to -1 once the
   * window has been raised, so the next tick hides it.
   */
  private int delay;
	
	private static final String alertDir = FileConstant.THEME_DIR+FileConstant.ALERT_THEME_DIR;
	
	/**
	 * Operation code for AlertThread and also the exponent of the easing curves in raise and
	 * lower.
	 */
	private final int RAISE = 3;
	
	private final int LOWER = 5;
    
	/**
	 * Holds up to two buttons; entries stay null for alert types that have no buttons, so clicks
	 * are matched by reference.
	 */
	private JButton[] func;

	private String uid;
	
	/**
	 * 40 frames at 27 ms each make each slide last roughly 1.1 seconds.
	 */
	private final int totalFrames = 40;
	
	private final int period = 27;
	
	/**
	 * Stays null when the status message has no portrait; raise checks for that before refreshing
	 * it.
	 */
	private HPhotoFrame photo;
  
  /**
   * Display name looked up in initContent and reused when opening the profile.
   */
  private String name;
	
	/**
	 * Status strings matched in initContent: the first and last online states, then the four alert
	 * kinds, in the order initContent tests them.
	 */
	public static final String[] ALERT_STATUS = {HIconSelector.ONLINE_STATE[0], 
		                                           HIconSelector.ONLINE_STATE[HIconSelector.ONLINE_STATE.length-1],
		                                           "Matched",
		                                           "Received",
		                                           "Appointment",
		                                           "Suggest",
	                                           };
	
	/**
	 * Label text used only for the "Suggest" status; it is passed to the label without escaping.
	 */
	private String info;
	  
	/**
	 * Defaults to an alert of type 1 that is not shown until setVisible(true) is called.
	 */
	public HAlertPopupWindow(String uid, String status) {
		this(1, uid, status);
	}
	
	public HAlertPopupWindow(int alertType, String uid, String status) {
		this(alertType, uid, status, -1);
	}
	
	public HAlertPopupWindow(int alertType, String uid, String status, int delay) {
    this(alertType, uid, status, delay, null);		
	}
	
  /**
   * status must not be null, because initContent calls compareTo on it.
   */
  public HAlertPopupWindow(int alertType, String uid, String status, int delay, String info) {
		this.uid = uid;
		this.alertType = alertType;
    this.info = info;
		
		// The screen size must be known before init, which places the window from it.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		scrWidth = screenSize.getWidth();
		scrHeight = screenSize.getHeight();

		init(uid, status);
		
    // The timer's initial delay and repeat period are both 5000 ms unless changed below.
    timer = new Timer(5000, this);
		
		// With a delay, the timer is started now: its first tick after delay ms raises the window,
		// and because it repeats, a tick 5000 ms later lowers it.
		if(delay>=0) {
			timer.setInitialDelay(delay);
			timer.setRepeats(true);
      this.delay = delay;
			timer.start();
		} else {
			timer.setRepeats(false);
			this.delay = delay;
		}
  }

  /**
   * Handle the alert actions.
   * 
   */
	@Override
	public void actionPerformed(ActionEvent e) {
	  // The first tick of a delayed alert shows the window; clearing delay makes every later tick
	  // hide it.
	  if(delay>=0) {
	  	setVisible(true);
	  	delay = -1;
	  } else {
	  	setVisible(false);
	  }
  }
  
  /**
   * Definition of easeIn animation.
   * 
   */
	private double easeIn(double t, double b) {
		// t raised to the power b: slow at first, fast near t = 1, for example 0.5 to the power 3
		// gives 0.125.
		return Math.pow(t, b);
	}

  /**
   * Definition of easeOut animation.
   * 
   */
	private double easeOut(double t, double b) {
		// Mirror of easeIn: fast at first and slow near the end, for example t = 0.5 and b = 3
		// give 1 - 0.125 = 0.875.
		return 1.0 - easeIn(1.0-t, b);
	}
	
	/**
	 * Initialise function button
	 * 
	 * @param path String - path of the icon
	 * 
	 * @return JButton
	 */
	private JButton initFuncButton(String path) {
		ImageIcon func = ResourceLocater.getImageIcon(path);
		JButton button = new JButton(func);
		// The listener handles both the click action and the hover highlight.
		button.addMouseListener(new FunctionListener());
		
		// Two extra pixels in each direction leave room for the 1-pixel empty border, which the
		// hover border of the same width replaces without changing the size.
		int iconWidth = func.getIconWidth()+2;
		int iconHeight = func.getIconHeight()+2;
		button.setPreferredSize(new Dimension(iconWidth, iconHeight));
		button.setContentAreaFilled(false);
		button.setBorder(new EmptyBorder(1, 1, 1, 1));
		button.setFocusPainted(false);
		button.setOpaque(false);
		// These bounds are overridden when the button sits in the BoxLayout panel built by
		// initFunctions; the preferred size is what that layout uses.
		button.setBounds(170, 0, iconWidth, iconHeight);
		button.setPreferredSize(new Dimension(iconWidth, iconHeight));
		
		return button;
	}
	
	/**
	 * Initialise divider icon.
	 * 
	 * @return JComponent
	 */
	private JComponent initDivider() {
		ImageIcon img = ResourceLocater.getImageIcon(alertDir + "alert_divider.png");
		JLabel label = new JLabel(img);
		label.setOpaque(false);
		
		// Six extra pixels widen the label around the divider image to space the two buttons
		// apart.
		int width = img.getIconWidth()+6;
		int height = img.getIconHeight();
		label.setBounds(0, 0, width, height);
		label.setPreferredSize(new Dimension(width, height));
		
		return label;
	}
	
  /**
   * Prepare the function panel for the alert dialog.
   * 
   * @return JComponent
   */
  private JComponent initFunctions() {
  	JPanel p = new JPanel();
  	p.setOpaque(false);
  	p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
  	// Leading glue pushes the buttons to the right edge of the panel.
  	p.add(Box.createHorizontalGlue());
  	
  	func = new JButton[2];
  	// Type 2 gets only a chat button; type 1 gets view profile and bookmark separated by a
  	// divider; any other type gets an empty panel.
  	if(alertType == 2) {
  		func[0] = initFuncButton(FileConstant.ICON_DIR+"icon_chat.png");
  		func[0].setToolTipText("Send message/chat with user");
  		p.add(func[0]);
  	} else if(alertType == 1) {
  		func[0] = initFuncButton(FileConstant.ICON_DIR+"icon_viewprofile.png");
  		func[0].setToolTipText("View user's profile");
  		p.add(func[0]);
	
  		JComponent divider = initDivider();
  		p.add(divider);
  	
  		func[1] = initFuncButton(FileConstant.ICON_DIR+"icon_bookmark.png");
  		func[1].setToolTipText("Add user to my bookmark");
  		p.add(func[1]);
  	}  	
  	
  	p.setBorder(new EmptyBorder(0, 0, 0, 10));
  	return p;
  }
  
	/**
	 * This the document content of the alert dialog.
	 * 
	 * @param uid String user_id
	 * @param status String - user's status
	 * @return JComponent
	 */
	private JComponent initContent(String uid, String status) {
		JPanel alertContent = new JPanel(new BorderLayout());
    alertContent.setOpaque(false);
    
    boolean portraitOn = true;
    JLabel statusMsg = null;
    // The name is escaped before it is joined into HTML text, because a JLabel whose text starts
    // with "<html>" renders markup. For example "A&B<" becomes "A&amp;B&lt;".
    name = DataBrowsingManager.getDisplayName(uid);
    String htmlName = escapeHtml(name);
    // compareTo returning 0 means the strings are equal; the item, appointment and suggestion
    // messages are not about one user, so they drop the portrait.
    if(status.compareTo(ALERT_STATUS[0])==0) {
      statusMsg = new JLabel("<html>"+htmlName+"<br>has just signed in.</html>");
    } else if(status.compareTo(ALERT_STATUS[1])==0) {
    	statusMsg = new JLabel("<html>"+htmlName+"<br>has just signed out.</html>");
    } else if(status.compareTo(ALERT_STATUS[2])==0) {
    	statusMsg = new JLabel("<html>"+htmlName+"<br>has matching profile.</html>");
    } else if(status.compareTo(ALERT_STATUS[3])==0) {
    	statusMsg = new JLabel("<html><center>You have received new item(s).</center></html>");
    	portraitOn = false;
    } else if(status.compareTo(ALERT_STATUS[4])==0) {
    	statusMsg = new JLabel("<html><center>You have newly arranged appointment(s).</center></html>");
    	portraitOn = false;
    } else if(status.compareTo(ALERT_STATUS[5])==0) {
    	if(info!=null) {
    		statusMsg = new JLabel(info);
    	} else {
    		statusMsg = new JLabel("<html><center>You have received an unknown suggestion.</center></html>");
    	}
    	portraitOn = false;
    } else {
    	// Any status not in ALERT_STATUS is shown as "<name> is <status>.".
    	statusMsg = new JLabel("<html>"+htmlName+"<br>is "+escapeHtml(status)+".</html>");
    }
        
    if(portraitOn) {
  		String unknown = FileConstant.THEME_DIR+FileConstant.MISC_THEME_DIR+"misc_default_thumb.jpg";
  		
  		// Falls back to the default thumbnail when no image name is found or when the frame cannot
  		// be built from the user's image.
  		String photoPath = GalleryManager.grabUserImageName(uid);
  		if(photoPath == null || photoPath.length()<=0) {
  			photoPath = unknown;
  		}
  		
  		try {
  			photo = new HPhotoFrame(photoPath, false);
  		} catch(Exception e) {
  			photo = new HPhotoFrame(unknown, false);
  		}
  		photo.setOpaque(false);
  		alertContent.add(photo, BorderLayout.WEST);
    }
    
    statusMsg.setBorder(new EmptyBorder(0, 5, 0, 0));
    // Type 3 notifications centre their message, and all other types align it left.
    if(alertType == 3) statusMsg.setHorizontalAlignment(JLabel.CENTER);
    else statusMsg.setHorizontalAlignment(JLabel.LEFT);
        
    JLabel time = new JLabel(FileOperation.getLocalTime());
    time.setHorizontalAlignment(JLabel.RIGHT);
    time.setFont(DefaultTheme.DEFAULT_TIME_FONT);
    time.setBorder(new EmptyBorder(5, 0, 0, 10));

    // Time sits at the top, the message in the centre and the buttons at the bottom, beside the
    // portrait on the left.
    JPanel contentPanel = new JPanel(new BorderLayout());
    contentPanel.setOpaque(false);
    JComponent functions = initFunctions();
    contentPanel.add(functions, BorderLayout.SOUTH);

    contentPanel.add(statusMsg, BorderLayout.CENTER);
    contentPanel.add(time, BorderLayout.NORTH);
    
    alertContent.add(contentPanel, BorderLayout.CENTER);
    alertContent.setBounds(8, 40, 180, 95);
    alertContent.setPreferredSize(new Dimension(180, 95));
     
    return alertContent;
	}

  /**
   * Encode plain text for inclusion in an HTML label.
   * 
   * @param s String - plain text
   * @return String
   */
  private static String escapeHtml(String s) {
    // String.valueOf turns a null argument into the text "null", so a missing name is still shown.
    String text = String.valueOf(s);
    StringBuilder sb = new StringBuilder(text.length());
    for(int i=0; i<text.length(); i++) {
      char c = text.charAt(i);
      switch(c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Setup/initialise the alert dialog
   * 
   * @param uid String user_id
   * @param status String user's status
   */
	private void init(String uid, String status) {
    // Type 2 and type 1 each get their own title and window style, and every other value falls
    // back to style 3.
    if(alertType == 2) {
    	win = new HAlertWindow("Garmeto Contacts", 2);
    } else if(alertType == 1) {
      win = new HAlertWindow("Garmeto Alert", 1);
    } else {
    	win = new HAlertWindow("Garmeto Notification", 3);
    }
    // An unfocusable window does not take keyboard focus from the application the user is typing
    // in.
    win.setFocusableWindowState(false);
    win.setAlwaysOnTop(true);
    // Closing is left to windowClosing, which also stops the timer so it cannot raise or lower a
    // disposed window.
    win.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    win.addWindowListener(this);
    
		Container cp = win.getContentPane();
    cp.setLayout(new BorderLayout());
    cp.add(initContent(uid, status), BorderLayout.NORTH);
    
    wWidth = win.getWidth();
    wHeight = win.getHeight();
    
    // Bottom right corner, 10 pixels from the right edge and 50 from the bottom; raise keeps the
    // bottom edge at the same height.
    win.setLocation((int)scrWidth - wWidth - 10, (int)scrHeight - wHeight - 50);
  }
  
	public double getScreenHeight() {
	  return scrHeight;
  }
	
	public double getScreenWidth() {
		return scrWidth;
  }
  
	/**
	 * Lower the alert dialog by shrinking it towards its bottom edge.
	 * 
	 */
	  private void lower() {
		// The starting position fixes the bottom edge at y + wHeight while the height shrinks, so
		// the window collapses downwards.
		final int x = win.getX();
		final int y = win.getY();
		
		// Frames run from i = 40 down to 1. Each frame waits 27 ms, so the method must run off the
		// event dispatch thread, and each resize is queued with invokeLater.
		for(int i=totalFrames; i>0; i--) {
			final int h = (int)(easeIn((double)i/(double)totalFrames, RAISE)*wHeight);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					win.setBounds(x, y - h + wHeight, wWidth, h);
					win.repositionComponents();
				} 
			});
			try {
				Thread.sleep(period);
			} catch(Exception ex) {}
		}
  }
  
	/**
	 * Raise the alert dialog by growing it upwards from the bottom right corner of the screen.
	 * 
	 */
	private void raise() {
	  // Runs 41 frames, from i = 0 (height 0) to i = 40 (full height). With wHeight = 100, frame
	  // 20 gives 0.875 * 100 = 87 pixels.
	  for(int i=0; i<totalFrames+1; i++) {
	  	final int h = (int)(easeOut((double)i/(double)totalFrames, RAISE)*wHeight);
	  	SwingUtilities.invokeLater(new Runnable() {
	  		public void run() {
	  			// The top edge moves up as h grows, so the bottom stays 50 pixels above the screen
	  			// bottom.
	  			win.setBounds((int)scrWidth - wWidth - 10, (int)scrHeight - h - 50, wWidth, h);
	  			// Only the first frame makes the window visible and brings it to the front.
	  			if(!win.isVisible()) {
	  				win.setVisible(true);
	  				win.toFront();
	  			}
	  			win.repositionComponents();
	  			if(photo!=null) {
	  				photo.revalidate();
	  				photo.repaint();
	  			}
	  		} 
	  	});
	  	try {
	  		Thread.sleep(period);
	  	} catch(Exception ex) {}
  	}
	}

	/**
	 * Returns at once; the animation runs on a separate thread so the caller, often the timer on
	 * the event dispatch thread, is not blocked while the frames sleep.
	 */
	public void setVisible(boolean b) {
		AlertThread lowerWin = null;
		if(b==true) {
			lowerWin = new AlertThread(RAISE);
		} else {
			lowerWin = new AlertThread(LOWER);
		}
		
		Thread t = new Thread(lowerWin);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
  
	/**
	 * Only later raise frames use the new size; the position already set in init is unchanged.
	 */
	public void setScreenHeight(double height) {
		this.scrHeight = height;
	}
	
	public void setScreenWidth(double width) {
		this.scrWidth = width;
	}
  
  /**
   * Hide and dispose the alert dialog
   * 
   */
	@Override
  public void windowClosing(WindowEvent we) {
    timer.stop();
    win.setVisible(false);
    win.dispose();
  }

  /**
   * Add highlight and shadow effects on the function buttons (e.g. message, profile)
   *   
   */
	private class FunctionListener extends MouseAdapter {
		private LineBorder selected = new LineBorder(DefaultTheme.DARK_PINK_THEME, 1);
	  private EmptyBorder unselected = new EmptyBorder(1, 1, 1, 1);
	  
		@Override
	  public void mouseClicked(MouseEvent me) {
	    // The timer is paused while the action runs, so the alert does not start hiding in the
	    // middle of it.
	    timer.stop();
	    
	    Object src = me.getSource();
	    ((JComponent)src).setEnabled(false);

	    if(alertType == 2) {
	    	if(func[0]==src) {
	    		InboxManager.sendMessage(uid, win);
	    	}
	    } else if(alertType == 1) {
		    if(func[0]==src) {  //View Profile
		    	// The profile opens on its own thread, so the mouse handler returns at once.
		    	new Thread(new ProfileThread()).start();
		    } else if(func[1]==src) { //Add to Bookmark
		    	ContactsManager.addBookmark(win, uid);
		    }
	    }
	    
	    // After any click the window hides 5000 ms later, unless the pointer is over the window,
	    // which stops the timer again.
	    timer.setInitialDelay(5000);
	    timer.start();
	  }
	  
		@Override
	  public void mouseEntered(MouseEvent me) {
			JButton src = (JButton)me.getSource();
			src.setOpaque(true);
	  	src.setBorder(selected);
	  	// The background shows only while the button is opaque; mouseExited turns opacity off
	  	// instead of restoring the colour.
	  	src.setBackground(DefaultTheme.LIGHT_PINK_THEME);
	  }
	  
		@Override
	  public void mouseExited(MouseEvent me) {
			JButton src = (JButton)me.getSource();
			src.setOpaque(false);
	  	src.setBorder(unselected);
	  }
	}
	
	/**
	 * Executor class to handle lower/raise actions. 
	 * 
	 */
	private class AlertThread implements Runnable {
		private int operation;
		private MouseEffect mouseEffect;
		
		protected AlertThread(int operation) {
			this.operation = operation;
		}
		
		public void run() {
			if(operation == RAISE) {
				// A new MouseEffect is created and added after each raise animation, so hovering
				// can only pause the timer once the window has reached full size.
				mouseEffect = new MouseEffect();
				// For type 1 alerts the user's current status is fetched off the event dispatch
				// thread, and the icon is set on it.
				if(alertType == 1) {
					String status = DataBrowsingManager.getUserStatus(uid);
					final ImageIcon statusIcon = HIconSelector.getStatusIcon(status);
					if(statusIcon!=null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
						    win.setIcon(statusIcon);
							}
						});
					}
				}
				raise();

				// Covers a show started without a delay, where the timer has not been started yet.
				if(!timer.isRunning()) {
					timer.start();
				}
				
				win.addMouseListener(mouseEffect);
			} else if(operation == LOWER) {
				lower();
				// Disposal is queued after the lower frames already queued, so it runs once the
				// shrink has been drawn.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						win.setVisible(false);
						win.dispose();
					}
				});
				
				// The timer is made one-shot and stopped so it cannot fire again for a disposed
				// window.
				timer.setRepeats(false);
				timer.stop();
			}
    }
	}

	/**
	 * Stops the hide timer while the mouse is over the alert dialog.
	 * 
	 */
	private class MouseEffect extends MouseAdapter {
		
		@Override
		public void mouseEntered(MouseEvent e) {
			// The alert stays on screen for as long as the pointer is over it.
			timer.stop();
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			// On leaving, a full 5000 ms countdown starts again.
			timer.setInitialDelay(5000);
			timer.start();
		}
	}
	
	/**
	 * Executor class to handle View Profile action.
	 * 
	 */
	private class ProfileThread implements Runnable {
	 public void run() {
    DataBrowsingManager.displayProfile(win, uid, name);
	 }	
  }
		
	public static void main(String args[]) {
 		// The theme must be set before the Metal look and feel is installed, or the default Metal
 		// colours are used.
 		MetalLookAndFeel.setCurrentTheme(new DefaultTheme());
		try {
		  UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		} catch (Exception er) {
			SystemLogger.printException(er);
		}
		
		// "-a" shows a type 1 "Matched" alert; without it, a type 2 sign-in alert is shown. Both
		// appear after 100 ms.
		if(args!=null && args.length>0 && args[0]!=null && args[0].length()>0 && args[0].compareTo("-a")==0) {
		  new HAlertPopupWindow(1, "Testing Alert", ALERT_STATUS[2], 100);
		} else {
			new HAlertPopupWindow(2, "Testing Contacts", ALERT_STATUS[0], 100);
		}
	}

}

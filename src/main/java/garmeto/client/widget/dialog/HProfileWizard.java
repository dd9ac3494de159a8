/*
 * Builds and drives a profile wizard dialog: a start page, six entry pages shown one at a time
 * behind previous and next buttons and grouped under three step labels, a progress page while
 * input is saved, and a final page with done and tour buttons. Entry pages are created lazily as
 * the user moves forward. The first three are seeded from a MetaProfile read from myprofile.xml,
 * the next two from a MetaProspect read from myalert.xml, and the sixth picks a picture. After the
 * last page, processWizardData copies page values into new metadata objects and writes them under
 * the state directory. It also refreshes the panels registered through the static setters, and
 * caches and uploads the chosen picture on a background thread.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.CacheData;
import garmeto.arch.core.FileConstant;
import garmeto.arch.metadata.MetaFile;
import garmeto.arch.metadata.MetaGallery;
import garmeto.arch.metadata.MetaProfile;
import garmeto.arch.metadata.MetaProspect;
import garmeto.client.ClientFrame;
import garmeto.client.GalleryManager;
import garmeto.client.widget.HProgressBar;
import garmeto.client.widget.panel.HCanvas;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HServicePanel;
import garmeto.client.widget.panel.MyGalleryPanel;
import garmeto.client.widget.panel.MyProfilePanel;
import garmeto.client.widget.panel.MyProspectPanel;
import garmeto.client.widget.panel.wizard.WizardStepOnePartOne;
import garmeto.client.widget.panel.wizard.WizardStepOnePartThree;
import garmeto.client.widget.panel.wizard.WizardStepOnePartTwo;
import garmeto.client.widget.panel.wizard.WizardStepThree;
import garmeto.client.widget.panel.wizard.WizardStepTwoPartOne;
import garmeto.client.widget.panel.wizard.WizardStepTwoPartTwo;
import garmeto.util.CacheOperation;
import garmeto.util.DataIOHandler;
import garmeto.util.DataTransferAdapter;
import garmeto.util.FileCache;
import garmeto.util.GalleryTransferThread;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Timestamp;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * This class manages the profile wizard window.
 */

public class HProfileWizard
{
	/**
	 * Prefix for every wizard image. It is joined by plain concatenation, so file names are
	 * appended directly to it.
	 */
	private static final String WIZARD_DIR = FileConstant.THEME_DIR+FileConstant.WIZARD_THEME_DIR;
	// win instance
	private HAlertDialog win;
	// Components
	private HCanvas cv;
	/**
	 * The start page is shown first. GoAction swaps it for the entry page, which holds the step
	 * labels at the top, the current step page in the middle and the navigation buttons at the
	 * bottom.
	 */
	private JPanel startPanel;
	private JPanel entryPanel;
	// step counter
	private JLabel [] step;
	/**
	 * HTML text for the three step labels. The active step clears its text and shows an image icon
	 * instead, and the navigation actions restore the text from here when that step stops being
	 * active.
	 */
	private final String [] stpl = {
		"<html><font face=\"Tahoma\" text=#ffffff>"+
		" step 1</font><br><br><br></html>",

		"<html><font face=\"Tahoma\" text=#ffffff>"+
		"&#8226 step 2</font><br><br><br></html>",

		"<html><font face=\"Tahoma\" text=#ffffff>"+
		"&#8226 step 3</font><br><br><br></html>"
	};
	// JPanel array
	private JComponent  [] stepPanel;
	// index:
	private int idx = 0;

	// prev and next buttons
	private JButton [] butt;
	// Information for particular pages of wizard:
	private JLabel ifp;
	// Task progress info:
	private JPanel progressPanel;
	/**
	 * Created by initProgressPanel and advanced at fixed points while saving: 5 at start, 10 to 40
	 * for the profile, 45 to 70 for the prospect, 75 to 100 for the picture.
	 */
	private HProgressBar progress;
	// references:
	private static MyProfilePanel myProfile;
	/**
	 * Static references are shared by every wizard instance. The profile and prospect panels are
	 * refreshed only when they have been set.
	 */
	private static MyProspectPanel myProspect;
	private static HServicePanel service;
	// Information processing:
	private MetaProfile md;
	/**
	 * Loaded when page 3 is first built and passed to pages 3 and 4, so both show the saved
	 * prospect values. processProspect builds its own MetaProspect rather than writing to this
	 * field.
	 */
	private MetaProspect mp;
	// Local path
	private String path;

	/**
	 * Creates new wizard window.
	 */
	public HProfileWizard()
	{
		win = new HAlertDialog(1);
		win.setTitle("Profile Wizard");
		win.addTitleBarSeparator();
		win.setIcon(ResourceLocater.getImageIcon(FileConstant.ICON_DIR+"icon_wizard.png"));
		win.setLocationRelativeTo(ClientFrame.getFrame());
		win.setSize(500, 400);
		win.setResizable(false);
		win.removeMaximizeButton();

		// Only the start page is built here; the entry, progress and final pages are built later
		// by the actions.
		init();
	}

	// one time init
	private void init()
	{
		// This is the per-user gallery folder inside the cache directory, ending with a separator
		// so file names can be appended directly. It is used by processPicture, updateGallery and
		// Uploader, and depends on the user id known when the wizard is created.
		path = FileConstant.CACHE_DIR+File.separator+
			HLoginPanel.getUID()+File.separator+
			"gallery"+File.separator;

		Container c = win.getContentPane();
		c.setBackground(Color.white);
		c.setLayout(new BorderLayout());
		// The canvas paints the background image and holds the current page in its CENTER; pages
		// are switched by removing one component and adding another there.
		cv = new HCanvas(c);
		cv.setOpaque(false);
		cv.setImage(ResourceLocater.getImage(FileConstant.BG_DIR+"bg_canvas_gray.png"));
		cv.setDisplayType(2);
		cv.setBorder(new EmptyBorder(20,15,20,30));
		c.add(cv, BorderLayout.CENTER);
		cv.setLayout(new BorderLayout());

		// create one start panel:
		startPanel = new JPanel(new BorderLayout());
		startPanel.setOpaque(false);
		JLabel l = new JLabel(ResourceLocater.getImageIcon(WIZARD_DIR+"wizard_pict_magicrabbit.png"));
		l.setOpaque(false);
		startPanel.add(l, BorderLayout.WEST);
		startPanel.add(initEastPanel(), BorderLayout.CENTER);
		startPanel.setBorder(new EmptyBorder(20,0,0,0));

		cv.add(startPanel, BorderLayout.CENTER);
	}

	/**
	 * Builds the intro column beside the picture. Its Go button triggers GoAction, which moves the
	 * wizard to the entry pages.
	 */
	private Component initEastPanel()
	{
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);

		JLabel l = new JLabel(ResourceLocater.getImageIcon(WIZARD_DIR+"wizard_text_wizardintro.png"));
		l.setOpaque(false);
		p.add(l, BorderLayout.NORTH);
		l = new JLabel("<html><font size=\"3\" face=\"Tahoma\" text=#ffffff >"+
			"Before you start using Garmeto, you<br>need to take some "+
			"time to create<br>your own profile.<br><br>Our profile "+
			"wizard will guide you<br>through step by step.</font></html>");

		p.add(l, BorderLayout.CENTER);
		JPanel pp = new JPanel(new BorderLayout());
		pp.setOpaque(false);
		pp.setBorder(new EmptyBorder(0,0,15,5));

		JButton b = new JButton(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR+"btn_go.png"));

		b.setContentAreaFilled(false);
		b.setFocusPainted(false);
		b.setBorder(new EmptyBorder(0,0,0,0)); 
		b.setRolloverEnabled(true);
		b.setRolloverIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR+"btn_go_on.png"));
		b.setPressedIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR+"btn_go_dw.png"));
		b.addActionListener(new GoAction());
		pp.add(b, BorderLayout.EAST);

		p.add(pp, BorderLayout.SOUTH);
		return p;
	}

	/**
	 * Called once, from GoAction. It allocates the page array on first use, loads the saved
	 * profile into md and shows page 0. initSouthPanel must run before butt is touched, because it
	 * creates the buttons.
	 */
	private JPanel initEntryPanel()
	{
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);

		p.add(initNorthPanel(), BorderLayout.NORTH);
		// Six slots: 0 to 2 are profile pages, 3 and 4 prospect pages, 5 the picture page.
		// MoveForwardAction fills slots 1 to 5 on demand.
		if(stepPanel == null)
			stepPanel = new JComponent[6];

		// md is shared by pages 0 to 2 so they open with the stored values. processProfile later
		// reads the pages themselves, not md.
		md = new MetaProfile(new File(FileConstant.STATE_DIR+File.separator+"myprofile.xml"));

		if(stepPanel[0] == null)
		{
			WizardStepOnePartOne p1 = new WizardStepOnePartOne(md);
                	stepPanel[0] = p1;
		}

		p.add(stepPanel[0], BorderLayout.CENTER);
		p.add(initSouthPanel(), BorderLayout.SOUTH);
		p.setBorder(new EmptyBorder(0,15,0,0));

		// Previous starts disabled because the wizard opens on page 0.
		butt[0].setEnabled(false);

		return p;
	}

	/**
	 * Each button takes three icons from buff in the order normal, rollover, pressed. The loop
	 * steps by 3, so i=0 builds butt[0] as Previous and i=3 builds butt[1] as Next, with i/3
	 * giving 0 and 1.
	 */
	private Component initSouthPanel()
	{
		String buff[] = { 
			"btn_prev2.png", 	"btn_prev2_on.png", 
			"btn_prev2_dw.png", 
			"btn_next2.png", 	"btn_next2_on.png", 
			"btn_next2_dw.png" 
		};
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		p.add(initSeparator(), BorderLayout.NORTH);
		JPanel pp = new JPanel();
		pp.setOpaque(false);
		pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
		pp.add(Box.createHorizontalGlue());
		MoveForwardAction fa = new MoveForwardAction();
		MoveBackwardAction ba = new MoveBackwardAction();
		EmptyBorder eb = new EmptyBorder(0,0,0,0);
		butt = new JButton [2];
		for(int i=0;i<6;i+=3)
		{
			butt[i/3] = new JButton(ResourceLocater.getImageIcon(
				FileConstant.BUTTON_DIR+buff[i]));

			butt[i/3].setContentAreaFilled(false);
			butt[i/3].setFocusPainted(false);
			butt[i/3].setBorder(eb);
			butt[i/3].setRolloverEnabled(true);
			butt[i/3].setRolloverIcon(ResourceLocater.getImageIcon(
				FileConstant.BUTTON_DIR+buff[i+1]));

			butt[i/3].setPressedIcon(ResourceLocater.getImageIcon(
				FileConstant.BUTTON_DIR+buff[i+2]));

			if(i == 0)
				butt[i/3].addActionListener(ba);
			else if(i==3)
				butt[i/3].addActionListener(fa);

			pp.add(butt[i/3]);
			// The strut is added only after the first button, giving a 5 pixel gap between the
			// two; the glue on both sides centres the pair.
			if(i<3)
				pp.add(Box.createHorizontalStrut(5));
		}

		pp.add(Box.createHorizontalGlue());
		pp.setBorder(new EmptyBorder(5,0,0,0));
		p.add(pp, BorderLayout.SOUTH);

		return p;
	}

	private JComponent initSeparator()
	{
		ImageIcon img = ResourceLocater.getImageIcon(
			FileConstant.MISC_DIR+"misc_separator2.png");

		JLabel l = new JLabel(img);
		l.setOpaque(false);
		return l;
	}

	/**
	 * Creates one label per stpl entry with 10 pixel gaps between them. Step 1 starts active, so
	 * its text is blanked and its image shown. ifp on the east side holds the instruction line,
	 * which the navigation actions rewrite.
	 */
	private Component initNorthPanel()
	{
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);

		JPanel pp = new JPanel();
		pp.setOpaque(false);
		pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
		JLabel l;
		step = new JLabel[stpl.length];
		for(int i =0;i<step.length;i++)
		{
			l = new JLabel(stpl[i]);
			l.setOpaque(false);
			l.setForeground(Color.white);
			l.setVerticalAlignment(SwingConstants.TOP);
			pp.add(step[i] = l);
			if(i<step.length-1)
				pp.add(Box.createHorizontalStrut(10));
		}
 
		step[0].setText("");
		step[0].setIcon(ResourceLocater.getImageIcon(WIZARD_DIR+"wizard_text_step1.png"));
		p.add(pp, BorderLayout.WEST);

		ifp = new JLabel("<html><font size=\"4\" face=\"Tahoma\" text=#ffffff>"+
			 "<b>Fill in your particulars.</b></font><html>");

		ifp.setOpaque(false);
		pp = new JPanel(new BorderLayout());
		pp.setOpaque(false);
		pp.add(ifp, BorderLayout.SOUTH);
		p.add(pp, BorderLayout.EAST);

		return p;
	}

	/**
	 * Built on the first call and returned unchanged afterwards. It also creates the progress bar
	 * that every processing method writes to, so it must run before them. Vertical glue above and
	 * below centres the content.
	 */
	private JComponent initProgressPanel()
	{
		if(progressPanel == null)
		{
			progressPanel = new JPanel();
			progressPanel.setOpaque(false);
			progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));
			progressPanel.add(Box.createVerticalGlue());
			JLabel l = new JLabel(ResourceLocater.getImageIcon(
				WIZARD_DIR+"wizard_text_waitprocess.png"));

			l.setOpaque(false);
			progressPanel.add(l);

			progressPanel.add(Box.createVerticalStrut(5));
			progress = new HProgressBar(0, 100);
			progress.setStringPainted(true);

			progress.setTopBorderColor(Color.black);
			progress.setBottomBorderColor(Color.white);

			JPanel pp = new JPanel();
			pp.setOpaque(false);

			pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
			pp.add(Box.createHorizontalGlue());
			pp.add(progress);
			pp.add(Box.createHorizontalGlue());

			progressPanel.add(pp);
			progressPanel.add(Box.createVerticalGlue());

			progressPanel.setBorder(new EmptyBorder(0,45,0,35));
		}

		return progressPanel;
	}

	/**
	 * Builds the closing page text. The Done button triggers FinishedAction, which closes the
	 * dialog, and the tour link above it triggers TourAction, which opens the quick tour.
	 */
	private JComponent initFinalEastPanel()
	{
		JPanel eastPanel = new JPanel(new BorderLayout());
		eastPanel.setOpaque(false);

		JLabel l = new JLabel(ResourceLocater.getImageIcon(
			WIZARD_DIR+"wizard_text_profileupdated.png"));

		l.setVerticalAlignment(SwingConstants.BOTTOM);
		l.setHorizontalAlignment(SwingConstants.LEFT);
		l.setOpaque(false);

		eastPanel.add(l, BorderLayout.NORTH);

		l = new JLabel("<html><font size=\"3\" face=\"Tahoma\" text=#ffffff >"+
		"That is it, you have just created your Garmeto<br>"+
		"profile.<br><br>"+
		"You may like to take a quick tour to learn<br>"+
		"how to get more out of Garmeto.</font><br></html>");

		eastPanel.add(l, BorderLayout.CENTER);

		JPanel dp = new JPanel(new BorderLayout());
		dp.setOpaque(false);
		dp.setBorder(new EmptyBorder(0,0,15,5));

		JButton d = new JButton(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR+"btn_done.png"));
		d.setContentAreaFilled(false);
		d.setFocusPainted(false);
		d.setBorder(new EmptyBorder(0,0,0,0)); 
		d.setRolloverEnabled(true);
		d.setRolloverIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR+"btn_done_on.png"));
		d.setPressedIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR+"btn_done_dw.png"));
		d.addActionListener(new FinishedAction());
		dp.add(d, BorderLayout.EAST);

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setOpaque(false);

		l = new JLabel(ResourceLocater.getImageIcon(WIZARD_DIR+"wizard_pict_greenarrow.png"));
		l.setBorder(new EmptyBorder(0,0,0,5));
		l.setOpaque(false);
		p.add(l);

		d = new JButton(ResourceLocater.getImageIcon(WIZARD_DIR+"wizard_tourlink_on.png"));
		d.setContentAreaFilled(false);
		d.setFocusPainted(false);
		d.setBorder(new EmptyBorder(0,0,0,0)); 
		d.addActionListener(new TourAction());
		d.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		p.add(d);

		p.add(Box.createHorizontalGlue());
		dp.add(p, BorderLayout.NORTH);

		eastPanel.add(dp, BorderLayout.SOUTH);
		eastPanel.setBorder(new EmptyBorder(15,0,10,0));

		return eastPanel;
	}

	/**
	 * Replaces the progress page with the final page and adds the rabbit picture on the west. The
	 * bottom border is reduced from 20 to 10 to fit the taller layout.
	 */
	private void initFinalPanel()
	{
		cv.remove(progressPanel);
		JComponent ee = initFinalEastPanel();
		cv.add(ee, BorderLayout.CENTER);
		JLabel l = new JLabel(ResourceLocater.getImageIcon(WIZARD_DIR+"wizard_pict_rabbit.png"));
		l.setVerticalAlignment(SwingConstants.BOTTOM);
		l.setOpaque(false);
		l.setBorder(new EmptyBorder(0,0,0,20));
		cv.add(l, BorderLayout.WEST);
		cv.setBorder(new EmptyBorder(20,15,10,30));

		cv.revalidate();
	}

	/**
	 * Reads pages 0 to 2 by casting their slots, which relies on the page order fixed by
	 * MoveForwardAction. Any save failure is reported in a dialog and caught here, so processing
	 * still continues to the prospect step.
	 */
	private void processProfile()
	{
		MetaProfile pf = new MetaProfile();

		WizardStepOnePartOne p1 = (WizardStepOnePartOne) stepPanel[0];
		pf.setDisplayName(p1.getDisplayName());
		pf.setAge(p1.getAge());
		pf.setBirthDate(p1.getBirthDate());
		pf.setEthnicity(p1.getEthnicity());
		pf.setGender(p1.getGender());
		pf.setMaritalStatus(p1.getMaritalStatus());
		pf.setZodiac(p1.getZodiac());
		pf.setCountry(p1.getCountry());
		pf.setRelationship(p1.getRelationship());

		progress.setValue(10);

		WizardStepOnePartTwo p2 = (WizardStepOnePartTwo) stepPanel[1];
		// City and state are stored together separated by a slash; for example city "Lyon" and
		// state "Rhone" become "Lyon/Rhone".
		pf.setCityState(p2.getCity()+"/"+p2.getState());
		pf.setLanguage(p2.getLanguage());
		pf.setOccupation(p2.getOccupation());
		pf.setReligion(p2.getReligion());
		pf.setEducation(p2.getEducation());
		pf.setHeight(p2.getProfileHeight());
		pf.setWeight(p2.getWeight());

		progress.setValue(15);

		WizardStepOnePartThree p3 = (WizardStepOnePartThree) stepPanel[2];

		pf.setInterest(p3.getInterest());
		pf.setAbout(p3.getAbout());

		progress.setValue(25);

		try
		{
			pf.save(new File(FileConstant.STATE_DIR+File.separator+"myprofile.xml"));

			// The sync placeholder is created empty only when missing, and an existing file is
			// left as is. mkdirs runs first so createNewFile does not fail on an absent folder.
			File file = new File(FileConstant.SYN_THEME_DIR+"myprofile.xml");
			if(!file.exists())
			{
				file.getParentFile().mkdirs();
				file.createNewFile();
			}

			progress.setValue(30);

			// An initialised panel reloads its data; one not yet initialised is only told to
			// notify its display listeners.
			if(myProfile != null)
			{
				if(myProfile.isInit())
					myProfile.revalidateData();
				else
					myProfile.notifyDisplayListeners();
			}

			progress.setValue(40);
		}catch(Exception e)
		{
			e.printStackTrace();
			HOptionDialog.showMessageDialog(win, 
				"Garmeto - Profile Update Error", 
				"Unable to save and/or "+
				"update your profile information.");
		}
	}

	/**
	 * Reads pages 3 and 4 and writes the prospect to myalert.xml. It follows the same save,
	 * placeholder and refresh pattern as processProfile, with its own error dialog.
	 */
	private void processProspect()
	{
		WizardStepTwoPartOne p1 = (WizardStepTwoPartOne) stepPanel[3];
		MetaProspect mp = new MetaProspect();
		mp.setRelationship(p1.getRelationship());
		mp.setAge(p1.getAge());

		String city = p1.getCity();
		String state = p1.getState();
		// "Any" means no preference, so only the concrete part is kept. For example, city "Lyon"
		// with state "Any" gives "Lyon", city "Any" with state "Rhone" gives "Rhone", two "Any"
		// values give "Any", and two concrete values give "Lyon/Rhone".
		if((city != null && state != null) && city.compareTo("Any")!=0 && state.compareTo("Any")==0)
		{
			mp.setCityState(city);
		}
		else if((city != null && state != null) && city.compareTo("Any")==0 && state.compareTo("Any")!=0)
		{
			mp.setCityState(state);
		}
		else if((city != null && state != null) && city.compareTo("Any")==0 && state.compareTo("Any")==0)
		{
			mp.setCityState("Any");
		}
		else
		{
			mp.setCityState(city+"/"+state);
		}

		mp.setWeight(p1.getWeight());
		mp.setGender(p1.getGender());
		mp.setCountry(p1.getCountry());
		mp.setHeight(p1.getProspectHeight());

		progress.setValue(45);

		WizardStepTwoPartTwo p2 = (WizardStepTwoPartTwo) stepPanel[4];
		mp.setZodiac(p2.getZodiac());
		mp.setReligion(p2.getReligion());
		mp.setInterest(p2.getInterest());
		mp.setLanguage(p2.getLanguage());
		mp.setEducation(p2.getEducation());

		progress.setValue(50);

		try
		{
			mp.save(new File(FileConstant.STATE_DIR+File.separator+"myalert.xml"));
	
			File file = new File(FileConstant.SYN_THEME_DIR+"myalert.xml");
			if(!file.exists())
			{
				file.getParentFile().mkdirs();
				file.createNewFile();
			}

			progress.setValue(60);

			// Unlike the profile panel, the prospect panel is refreshed only when it is already
			// initialised.
			if(myProspect != null && myProspect.isInit())
				myProspect.revalidateData();

			progress.setValue(70);

		}catch(Exception e)
		{
			e.printStackTrace();
			HOptionDialog.showMessageDialog(win, 
				"Garmeto - Prospect Update Error", 
				"Unable to save and/or "+
				"update your prospect information.");
		}
	}

	/**
	 * The picture is optional: an empty or null path returns at once, leaving the progress bar at
	 * 70 before the final page. Otherwise updateGallery caches and queues the file, then the copy
	 * in the user gallery folder is checked before mygallery.xml records its name.
	 */
	private void processPicture()
	{
		WizardStepThree p1 = (WizardStepThree) stepPanel[5];
		String pic = p1.getPicture();
			
		if(pic == null || pic.length()==0)
			return;

		// Only the file name is kept after updateGallery, because the gallery files and the
		// service panel refer to pictures by name inside the user folder.
		File file = new File(pic);
		updateGallery(file);
		pic = file.getName();
		file = new File(path+pic);

		if(!file.exists())
		{
			HOptionDialog.showMessageDialog(win, 
				"Garmeto - Picture Update Error", 
				"Unable to save and/or "+
				"update your profile picture.");

			return;
		}

		try
		{
			file = new File(FileConstant.STATE_DIR+
				File.separator+"mygallery.xml");

			// The gallery state document has a MyGallery root with a single picture entry holding
			// the chosen file name.
			DOMTag rt = new DOMTag(
				"http://www.matchmaker.example", "MyGallery");

			rt.appendTag("picture", String.class.getName(), pic, false);

			// The whole document is written at once, replacing any earlier mygallery.xml.
			DataIOHandler.write(file, rt.toString().getBytes());

			file = new File(FileConstant.SYN_THEME_DIR+"mygallery.xml");
			if(!file.exists())
			{
				file.getParentFile().mkdirs();
				file.createNewFile();
			}

			progress.setValue(95);

			if(service != null)
				service.updatePicture(pic, true);

			// update myself now:
			MyGalleryPanel.setProfilePicture(pic);

			progress.setValue(100);

		}catch(Exception e)
		{
			HOptionDialog.showMessageDialog(win, 
				"Garmeto - Profile Update Error", 
				"Unable to save and/or "+
				"update your profile information.");
		}
	}

	/**
	 * Informs the wizard to process user input and to 
	 * save the information to the server as well as to 
	 * local persistent disk.
	 */
	public void processWizardData()
	{
		// Public entry point, called by MoveForwardAction after page 5. The progress page is
		// installed first because the processing methods write to its bar. Profile, prospect and
		// picture are then processed in that order on the calling thread, followed by the final
		// page and the service panel's persistent-state update.
		cv.remove(entryPanel);
		JComponent r = initProgressPanel();
		// The ancestor check keeps the shared progress panel from being added to the canvas twice.
		if(!cv.isAncestorOf(r))
		{
			cv.add(r, BorderLayout.CENTER);
			cv.revalidate();
			r.revalidate();
			r.repaint();
			cv.repaint();
		}

		progress.setValue(5);

		processProfile();
		processProspect();
		processPicture();

		initFinalPanel();

		service.updatePersistentState();
	}

	/**
	 * Set this wizard visible.
	 * @param visible
	 * 	true if this wizard is to be made in view.
	 */
	public void setVisible(boolean visible)
	{
		// Shows or hides the dialog only; the page state and idx are kept.
		win.setVisible(visible);
	}

	/**
	 * Set the reference for MyProfile panel for updating.
	 * @param myProfile
	 * 	The profile panel.
	 */
	public static void setMyProfile(MyProfilePanel myProfile)
	{
		// Stored statically, so the reference is shared by every wizard created later.
		HProfileWizard.myProfile = myProfile;
	}

	/**
	 * Set the reference for MyProspectPanel for updating.
	 * @param tab
	 * 	The prospect panel.
	 */
	public static void setMyProspect(MyProspectPanel tab)
	{
		myProspect = tab;
	}

	/**
	 * Set the reference for service panel for updating.
	 * @param panel
	 * 	The service panel.
	 */
	public static void setServicePanel(HServicePanel panel)
	{
		service = panel;
	}

	/**
	 * Display the new wizard window.
	 */
	public static void showWizard()
	{
		// Each call builds a new wizard, starting again at the start page with fresh pages.
		new HProfileWizard().setVisible(true);
	}

	/**
	 * 
	 * This will update user-specific files in the local gallery.
	 */

	public void updateGallery(File pf)
	{
		// pix and lbl are parallel: default picture j is recorded with description lbl[j], for
		// example misc_female_pict.jpg with "Female".
		String [] pix = {
		   "misc_default.jpg",
		   "misc_female_pict.jpg",
		   "misc_male_pict.jpg"
		};
		String [] lbl = {
			"Couple", "Female", "Male"
		};

		// move collects upload hints for the transfer and sync collects synchronize hints saved
		// after a successful upload; both receive the same entries.
		MetaGallery move = new MetaGallery();
		move.addUploadInstruction();

		MetaGallery sync = new MetaGallery();
		sync.addSynchronizeInstruction();

		String pic = pf.getName();
		// tmp is where the picture is expected in the user gallery folder, under the same file
		// name as the source.
		File tmp = new File(path+pic);

		// One timestamp is shared by every entry added in this call.
		String tms = new Timestamp(
			System.currentTimeMillis()).toString();

		CacheData cd = new FileCache(FileConstant.CACHE_DIR);
		CacheOperation op = new CacheOperation();

		/*
		 * Save users selected picture into local gallery:
		 */
		progress.setValue(75);
		// Caching the chosen file gates the whole step. If caching fails, only the error dialog is
		// shown and no defaults are added or uploaded.
		if(op.cacheFile(pf.getAbsolutePath(), cd))
		{
			op.cleanup();

			GalleryManager.saveImageInCache(
				pf.getAbsolutePath(),
				pf.getName());

			move.addHint(tmp, tms, "My Picture");
			sync.addHint(tmp, tms, "My Picture");

			progress.setValue(80);
		
			/*
			 * Save default pictures into local gallery if missing:
			 */
			for(int j=0;j<pix.length;j++)
			{
			    String name = FileConstant.MISC_DIR+pix[j];
			    tmp = new File(path+pix[j]);
			    // A default picture is re-added when its file is missing from the gallery folder
			    // or MetaGallery holds no timestamp for it.
			    if(!tmp.exists() || MetaGallery.getTimestamp(pix[j])==null)
			    {
				if(op.cacheFile(name, cd))
				{
					op.cleanup();

					GalleryManager.saveImageInCache(
						name, pix[j]);

					move.addHint(tmp, tms, lbl[j]);
					sync.addHint(tmp, tms, lbl[j]);
				}
			    }

			    // The bar moves by 3 for each default picture whether or not it was added, so it
			    // goes from 80 to 89 over the three entries.
			    progress.setValue(progress.getValue()+3);
		    	}

			// The upload instructions gathered in move travel with the cache data to the transfer
			// thread.
			cd.setInstruction(move.getBytes());

			GalleryTransferThread th =
				new GalleryTransferThread(cd, HLoginPanel.getUID());

			// sync hints are saved once the upload succeeds.
			th.add(new Uploader(pic, tms, "My Picture", ""+pf.length(), sync));
			// The upload runs on its own thread, so this method returns before the server
			// responds; Uploader handles the response later.
			new Thread(th).start();

			progress.setValue(90);
		}
		else
		{
			HOptionDialog.showMessageDialog(win, 
				"Garmeto - Upload Error", 
				"Unable to cache picture for"+
				" uploading to server.");
		}	
	}

	/**
	 * Receives server responses for the upload. On success it rewrites the local gallery hints so
	 * that the uploaded picture carries this upload's timestamp and size. The fields hold the
	 * values for that one picture, and curHint holds the synchronize hints built in updateGallery.
	 */
	private class Uploader extends DataTransferAdapter
	{
		private MetaGallery curHint;
		private String file, tms, text, size;

		protected Uploader(String file, String tms, String text, String size, MetaGallery parser)
		{
			this.file = file;
			this.tms = tms;
			this.text = text;
			this.size = size;
			curHint = parser;
		}

		@Override
		public void notifyResponse(String e)
		{
			// Any non-null response that does not start with "Error:" counts as success. If
			// gallery.xml exists its entries are rebuilt; otherwise the prepared sync hints are
			// saved as they are.
			if(e != null && !e.startsWith("Error:"))
			{
				MetaGallery mg = new MetaGallery();
				mg.addSynchronizeInstruction();

				File file = new File(path+"gallery.xml");

				if(file.exists())
				{
					Document doc = DOMTag.parse(file);

					NodeList names = doc.
						getElementsByTagName(
							"name");

					NodeList tms = doc.
						getElementsByTagName(
							"timestamp");

					NodeList text = doc.
						getElementsByTagName(
							"description");

					NodeList size = doc.
						getElementsByTagName(
							"size");

					if(names != null)
					{
						boolean nf = false;
						int len = names.getLength();
						// The name, timestamp, description and size lists are read by the same
						// index, so the document must list them in matching order and count.
						for(int i =0;i<len;i++)
						{
							String n = names.item(i).getTextContent();
							String t = tms.item(i).getTextContent();
							String te = text.item(i).getTextContent();
							String si = size.item(i).getTextContent();

							// Other entries are copied unchanged. The entry whose name matches the
							// uploaded file gets the new timestamp and size but keeps its stored
							// description.
							if(this.file.compareTo(n)!=0)
								mg.addHint(new MetaFile(n, t, te, si));
							else
							{
								mg.addHint(new MetaFile(this.file, this.tms, te, this.size));
								nf = true;
							}
						}

						// If the uploaded file was not already listed, it is appended with the
						// description given at construction.
						if(!nf)
							mg.addHint(new MetaFile(this.file, this.tms, this.text, this.size));

				    		// Nothing is written when gallery.xml lists no names.
				    		if(len>0)
						{
							try
							{
								mg.save(HLoginPanel.getUID());
							}catch(Exception ee)
							{
								HOptionDialog.showMessageDialog(
									"Garmeto - Save Gallery Hints "+
									"Error", 
									"Unable to save to your local "+
									"gallery hints cache.");
							}
						}
					}
				}
				else
				{
					try
					{
						curHint.save(HLoginPanel.getUID());
					}catch(Exception ee)
					{
						HOptionDialog.showMessageDialog(
							"Garmeto - Save Gallery Hints "+
							"Error", 
							"Unable to save to your local "+
							"gallery hints cache.");
					}
				}
			}

			// When the response is not about transfer, pop up a message dialog to display feedback.
			if(e != null && !e.startsWith("Upload:"))
				HOptionDialog.showMessageDialog("Garmeto - Server Response", e);
		}
	}

	/**
	 * Runs on the Go button. It removes the start page, builds the entry page the first time only,
	 * and adds it to the canvas if it is not already there.
	 */
	private class GoAction implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			cv.remove(startPanel);
			if(entryPanel == null)
			{
				entryPanel = initEntryPanel();
			}

			if(!cv.isAncestorOf(entryPanel))
			{
				cv.add(entryPanel, BorderLayout.CENTER);
				cv.revalidate();
			}
		}
	}

	/**
	 * Runs on the Next button. It removes the current page and advances idx, so Previous becomes
	 * usable. When idx reaches 6, all input is processed; otherwise the page for the new idx is
	 * built if absent and shown. For example, on page 2 it removes stepPanel[2], sets idx to 3,
	 * loads mp, builds the first prospect page and moves the highlight from step 1 to step 2.
	 */
	private class MoveForwardAction implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if(idx<stepPanel.length)
			{
				entryPanel.remove(stepPanel[idx++]);
				butt[0].setEnabled(true);
			}
			if(idx>=stepPanel.length)
			{
				processWizardData();
				return;
			}
			if(idx==1)
			{
			    if(stepPanel[idx] == null)
			    {
				WizardStepOnePartTwo p2 = new WizardStepOnePartTwo(md);
				stepPanel[idx] = p2;
			    }
			}
			else if(idx==2)
			{
			    if(stepPanel[idx] == null)
			    {
				WizardStepOnePartThree p3 = new WizardStepOnePartThree(md);
				stepPanel[idx] = p3;
			    }
			}
			else if(idx==3)
			{
			    if(stepPanel[idx] == null)
			    {
			    	mp = new MetaProspect(
				    new File(FileConstant.STATE_DIR+File.separator+"myalert.xml"));

			    	WizardStepTwoPartOne p1 = new WizardStepTwoPartOne(mp);
				stepPanel[idx] = p1;
			    }

			    // Entering page 3 starts step 2, so step 1 gets its text back and step 2 shows its
			    // image.
			    step[0].setText(stpl[0]);
			    step[0].setIcon(null);
			    step[0].revalidate();

			    step[1].setText("");
			    step[1].setIcon(ResourceLocater.getImageIcon(WIZARD_DIR+"wizard_text_step2.png"));
			    step[1].revalidate();

			    ifp.setText(
				"<html><font size=\"4\" face=\"Tahoma\" text=#ffffff>"+
				"<b>Your prospect.</b></font><br>"+
				"<font size=\"3\" face=\"Tahoma\" text=#ffffff>"+
				"We will match them for you.</font><html>"
			    );
			    ifp.revalidate();
			}
			else if(idx==4)
			{
			    if(stepPanel[idx] == null)
			    {
				WizardStepTwoPartTwo p2 = new WizardStepTwoPartTwo(mp);
				stepPanel[idx] = p2;
			    }
			}
			else if(idx==5)
			{
			    if(stepPanel[idx] == null)
			    {
				WizardStepThree p3 = new WizardStepThree(win);
				stepPanel[idx] = p3;
			    }

			    // Entering page 5 starts step 3, so the highlight moves from step 2 to step 3.
			    step[1].setText(stpl[1]);
			    step[1].setIcon(null);
			    step[1].revalidate();

			    step[2].setText("");
			    step[2].setIcon(ResourceLocater.getImageIcon(WIZARD_DIR+"wizard_text_step3.png"));
			    step[2].revalidate();

			    ifp.setText(
				"<html><font size=\"4\" face=\"Tahoma\" text=#ffffff>"+
				"<b>Upload your photo.</b></font><br><font size=\"3\" face=\"Tahoma\" text=#ffffff>"+
				"(Optional)</font><html>");

			    ifp.revalidate();
			}
			// Pages built earlier are added back rather than rebuilt, so what the user typed
			// survives moving back and forth.
			if(!entryPanel.isAncestorOf(stepPanel[idx]))
			{
				entryPanel.add(stepPanel[idx], BorderLayout.CENTER);
				stepPanel[idx].validate();
				entryPanel.revalidate();
				stepPanel[idx].repaint();
			}
		}
	}

	/**
	 * Runs on the Previous button. At page 0 nothing is removed; otherwise the current page is
	 * removed, idx decreases and Next is enabled. Landing on page 2 or 4 means a step boundary was
	 * just crossed backwards, so the highlight returns to step 1 or step 2.
	 */
	private class MoveBackwardAction implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if(idx<1)
				;
			else
			{
				entryPanel.remove(stepPanel[idx--]);
				butt[1].setEnabled(true);
			}
			// Keeps idx at 0 or above and disables Previous on the first page.
			if(idx<=0)
			{
				idx = 0;
				butt[0].setEnabled(false);
			}
			
			if(idx==2)
			{
			    step[1].setText(stpl[1]);
			    step[1].setIcon(null);
			    step[1].revalidate();

			    step[0].setText("");
			    step[0].setIcon(ResourceLocater.getImageIcon(WIZARD_DIR+"wizard_text_step1.png"));
			    step[0].revalidate();

			    ifp.setText(
				"<html><font size=\"4\" face=\"Tahoma\" text=#ffffff>"+
				"<b>Fill in your particulars.</b></font><html>"
			    );
			    ifp.revalidate();
			}
			else if(idx==4)
			{
			    step[2].setText(stpl[2]);
			    step[2].setIcon(null);
			    step[2].revalidate();

			    step[1].setText("");
			    step[1].setIcon(ResourceLocater.getImageIcon(WIZARD_DIR+"wizard_text_step2.png"));
			    step[1].revalidate();

			    ifp.setText(
				"<html><font size=\"4\" face=\"Tahoma\" text=#ffffff>"+
				"<b>Your prospect.</b></font><br>"+
				"<font size=\"3\" face=\"Tahoma\" text=#ffffff>"+
				"We will match them for you.</font><html>"
			    );
			    ifp.revalidate();
			}

			if(!entryPanel.isAncestorOf(stepPanel[idx]))
			{
				entryPanel.add(stepPanel[idx], BorderLayout.CENTER);
				stepPanel[idx].revalidate();
				stepPanel[idx].repaint();
			}
		}
	}

	/**
	 * Hides and disposes the dialog, releasing its window resources.
	 */
	private class FinishedAction implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			win.setVisible(false);
			win.dispose();
		}
	}

	/**
	 * Keeps the last tour window it opened and disposes it before opening a new one, so repeated
	 * clicks leave only one tour from this action open.
	 */
	private class TourAction implements ActionListener
	{
		private HQuickTourWizard qt;
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if(qt != null)
			{
				qt.dispose();
			}

			qt = new HQuickTourWizard();
			qt.setVisible(true);
		}
	}

}

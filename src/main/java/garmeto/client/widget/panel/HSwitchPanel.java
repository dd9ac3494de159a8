/*
 * A panel that shows one of several child components at a time in its center, below a skinned
 * title bar that names the one shown. Clicking the bar cycles to the next component and wraps to
 * the first after the last. A dropdown button in the bar opens a popup menu, built on first use
 * from the names, that selects a component by name. Each component's paired JITComponent is
 * initialized, and restored if it keeps persistent state, the first time its index is shown. After
 * a switch, listeners get an ActionEvent whose source is the new component and whose id is its
 * index.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.arch.core.PersistentState;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HButton;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

public class HSwitchPanel extends JPanel implements ActionListener{
	private static final long serialVersionUID = -7824008447099223220L;
	/**
	 * The constructor requires components and jitComponents to be parallel arrays of equal length,
	 * and name is read at the same positions.
	 */
	private JComponent[] components;
	private JITComponent[] jitComponents;
	/**
	 * current is the index now shown; previous is the index that was shown before the last switch.
	 */
	private int current, previous;
	private Vector<ActionListener> listeners;
	private JPopupMenu popup;
	private JLabel titleBar;
	private String[] name;
	/**
	 * Holds the decimal text of each index that initComponent has already prepared, joined one
	 * after another.
	 */
	private String prevIndex;
	private HButton switchBar;
	private ImageIcon normalIcon, hoverIcon;

	public HSwitchPanel(JComponent[] components, String[] name, JITComponent[] jitComponents){
		// name is not checked here, but init reads name[0], so it needs at least one entry.
		if(components == null || components.length <= 0 || jitComponents == null || components.length != jitComponents.length){
			throw new IllegalArgumentException("Number of components to be switched must be > 0.");
		}
		this.components = components;
		this.name = name;
		this.jitComponents = jitComponents;
		init();
	}

	/**
	 * The switch bar fires this because init registers the panel on it. With three components and
	 * current at 2, component 2 is removed, current becomes 3 and wraps to 0, then component 0 is
	 * shown with title name[0].
	 */
	public void actionPerformed(ActionEvent e) {
		previous = current;
		remove(components[current++]);
		if(current >= components.length){
			current = 0;
		}
		// This runs before add so a component is set up before it becomes visible.
		initComponent();
		add(components[current], BorderLayout.CENTER);
		titleBar.setText(name[current]);
		components[current].revalidate();
		components[current].repaint();
		revalidate();
		repaint();
		notifyListeners(current);
	}
	
	public void addActionListener(ActionListener listener){
		// The lock matches the one in notifyListeners, so adding a listener cannot overlap the
		// snapshot taken there.
		synchronized(listeners){
			listeners.add(listener);
		}
	}

	private void init(){
		listeners = new Vector<ActionListener>();
		setLayout(new BorderLayout());
		setOpaque(false);
		titleBar = new JLabel(name[0]);
		titleBar.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		titleBar.setForeground(Color.white);
		titleBar.setBorder(new EmptyBorder(0, 0, 1, 0));
		// initSwitchBar also stores the bar in the field, which initButton reads to attach it as
		// the button panel's mouse listener.
		HButton switchBar = initSwitchBar();
		// The bar's second child is used as the title area and its third child as the dropdown
		// button area.
		JComponent titleComponent = (JComponent)switchBar.getComponent(1);
		titleComponent.setLayout(new BorderLayout());
		titleComponent.add(titleBar, BorderLayout.WEST);
		JComponent c = (JComponent)switchBar.getComponent(2);
		c.setLayout(new BorderLayout());
		c.addMouseListener(this.switchBar);
		c.add(initButton(), BorderLayout.CENTER);
		switchBar.addActionListener(this);
		add(switchBar, BorderLayout.NORTH);
		// This must be set before initComponent, which appends to it.
		prevIndex = "";
		// current is still 0 here, so component 0 is prepared and shown first.
		initComponent();
		add(components[0], BorderLayout.CENTER);
	}

	private void initMenu(){
		MenuAction action = new MenuAction();
		JMenuItem item;
		String temp;
		// A name of "#" becomes a separator, and a null name falls back to its index as the item
		// label.
		for(int i = 0; i < name.length; i++){
			temp = "" + i;
			if(name != null && name[i] != null){
				if("#".compareTo(name[i]) == 0){
					popup.add(new JSeparator());
					continue;
				}else{
					temp = name[i];
				}
			}
			item = new JMenuItem(temp);
			item.addActionListener(action);
			popup.add(item);
		}
	}

	private JComponent initButton(){
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.setBorder(new EmptyBorder(10, 17, 10, 17));
		normalIcon = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_dropdown4.png");
		JButton button = new JButton(normalIcon);
		button.setContentAreaFilled(false);
		button.setBorder(new EmptyBorder(0, 0, 2, 0));
		button.setFocusPainted(false);
		// The listener keeps the wrapping panel so the popup can be placed against that panel's
		// right edge.
		button.addMouseListener(new ButtonAction(this));
		panel.addMouseListener(switchBar);
		panel.add(button, BorderLayout.CENTER);
		return panel;
	}

	private HButton initSwitchBar(){
		String[] normalSkins = new String[3];
		normalSkins[0] = FileConstant.BG_DIR + "bg_bar1_left.png";
		normalSkins[1] = FileConstant.BG_DIR + "bg_bar1_center.png";
		normalSkins[2] = FileConstant.BG_DIR + "bg_bar1_right.png";
		String[] selectedSkins = new String[3];
		selectedSkins[0] = FileConstant.BG_DIR + "bg_bar1_left_on.png";
		selectedSkins[1] = FileConstant.BG_DIR + "bg_bar1_center_on.png";
		selectedSkins[2] = FileConstant.BG_DIR + "bg_bar1_right_on.png";
		String[] pressedSkins = new String[3];
		pressedSkins[0] = FileConstant.BG_DIR + "bg_bar1_left_dw.png";
		pressedSkins[1] = FileConstant.BG_DIR + "bg_bar1_center_dw.png";
		pressedSkins[2] = FileConstant.BG_DIR + "bg_bar1_right_dw.png";
		switchBar = new HButton();
		switchBar.setNormalSkin(normalSkins[0], normalSkins[1], normalSkins[2]);
		switchBar.setSelectedSkin(selectedSkins[0], selectedSkins[1], selectedSkins[2]);
		switchBar.setPressedSkin(pressedSkins[0], pressedSkins[1], pressedSkins[2]);
		switchBar.setReleasedSkin(selectedSkins[0], selectedSkins[1], selectedSkins[2]);
		return switchBar;
	}

	private void initComponent(){
		String indexText = "" + current;
		// Once an index's text is found in prevIndex, later visits skip init and restore.
		if(prevIndex.indexOf(indexText) == -1){
			if(!jitComponents[current].isInit()){
				jitComponents[current].init();
			}
			if(jitComponents[current] instanceof PersistentState){
				try{
					((PersistentState)jitComponents[current]).restoreState();
				}catch (Exception e){
					SystemLogger.printException(e);
				}
			}
			prevIndex += indexText;
		}
	}

	private void notifyListeners(int index){
		ActionListener[] listener = null;
		synchronized(listeners){
			listener = listeners.toArray(new ActionListener[0]);
		}
		// Listeners are called on the snapshot outside the lock.
		if(listener != null && listener.length > 0){
			ActionEvent evt = null;
			// An index outside the component range gets the panel itself as the event source.
			if(index >= 0 && index < components.length){
				evt = new ActionEvent(components[index], index, "Component Switched");
			}else{
				evt = new ActionEvent(this, index, "Component Switched");
			}
			for(int i = 0; i < listener.length; i++){
				listener[i].actionPerformed(evt);
			}
		}
	}
	
	public int getCurrentIndex(){
		return current;
	}
	
	public int getPreviousIndex(){
		return previous;
	}
	
	/**
	 * Takes the first name equal to the given text. If it names another valid index, the old
	 * component is removed and the title updated, then the else branch shows the new one and
	 * notifies if fire is true. With no match or the current name, fire true only notifies, with
	 * index 0 when nothing matched. Fire false takes the else branch and re-adds the current
	 * component.
	 */
	public void setSelectedPanel(String getRidof, boolean fire){
		boolean notify = false;
		int index = 0;
		for(int i = 0; i < name.length; i++){
			if(name[i].compareTo(getRidof) == 0){
				if(i == current || i >= components.length){
					index = i;
					break;
				}
				remove(components[current]);
				previous = current;
				current = i;
				notify = true;
				titleBar.setText(getRidof);
				break;
			}
		}
		if((!(notify && current < components.length)) && fire){
			notifyListeners(index);
		}else{
			initComponent();
			add(components[current], BorderLayout.CENTER);
			components[current].revalidate();
			components[current].repaint();
			revalidate();
			repaint();
			if(fire){
				notifyListeners(current);
			}
		}
	}

	private class ButtonAction extends MouseAdapter{
		private boolean alt;
		private JPanel p;
		
		protected ButtonAction(JPanel p){
			this.p = p;
		}

		public void mouseClicked(MouseEvent e){
			// The popup is built on the first click. Later clicks alternate between showing and
			// hiding it.
			if(popup == null){
				popup = new JPopupMenu();
				initMenu();
			}
			if(!alt){
				Dimension dim = p.getSize();
				Dimension p = popup.getPreferredSize();
				// The popup's left edge is at the panel width minus the popup width, which lines
				// up their right edges; for example a 54-wide panel and a 120-wide popup give x =
				// -66, 25 pixels down.
				popup.show(this.p, dim.width - p.width, 25);
			}else{
				popup.setVisible(false);
			}
			alt = !alt;
		}
		
		public void mouseEntered(MouseEvent e){
			JButton b = (JButton)e.getSource();
			// The hover icon is loaded on the first entry and then reused from the outer field.
			if(hoverIcon == null){
				hoverIcon = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_dropdown4_on.png");
			}
			b.setIcon(hoverIcon);
			b.revalidate();
			b.repaint();
		}

		public void mouseExited(MouseEvent e){
			JButton b = (JButton)e.getSource();
			b.setIcon(normalIcon);
			b.revalidate();
			b.repaint();
		}
	}
	
	private class MenuAction implements ActionListener{

		public void actionPerformed(ActionEvent e){
			JMenuItem source = (JMenuItem)e.getSource();
			// The item's text, a name or an index label, is used as the lookup key for selection.
			setSelectedPanel(source.getText(), true);
		}
	}
}

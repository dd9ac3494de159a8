package garmeto.client.widget.panel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * This component provides a simple interface to create forms. It uses
 * two JPanel to help maintain the pairs of fields + labels.
 *
 */
public class HFormField extends JPanel {
	private static final long serialVersionUID = 6261002496496223577L;
	
	/** Panels for item and their label */
	private JPanel itemPanel, labelPanel;
	
	/** Panel for title of the form */
	private JPanel titlePanel;
	
	/** Bottom panel */
	private JPanel bottomPanel;
	
	/**
	 * Constructor.
	 * 
	 * @see JPanel
	 */
	public HFormField(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		init();
	}
	
	/**
	 * Constructor.
	 * 
	 * @see JPanel
	 */
	public HFormField(LayoutManager layout) {
		super(layout);
		init();
	}
	
	/**
	 * Constructor.
	 * 
	 * @see JPanel
	 */
	public HFormField(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		init();
	}
	
	/**
	 * Constructor.
	 * 
	 * @see JPanel
	 */
	public HFormField() {
		super();
		init();
	}
	
	/**
	 * Add a pair of components and label. This method will by default
	 * give the label RIGHT horizontal alignment.
	 * 
	 * @param labelTitle the title of the label
	 * @param item the item to be added
	 */
	public void addEntrySet(String labelTitle, JComponent item) {
		addEntrySet(labelTitle, item, -1);
	}
	
	/**
	 * Add a pair of components and label with specific label's horizontal
	 * alignment.
	 * 
	 * @param labelTitle the title of the label
	 * @param item the item to be added
	 * @param alignment the label's horizontal alignment
	 */
	public void addEntrySet(String labelTitle, JComponent item, int alignment) {
		itemPanel.add(item);
		JLabel label = new JLabel(labelTitle);
		if (alignment >= 0) {
			label.setHorizontalAlignment(alignment);
		} else {
			label.setHorizontalAlignment(SwingConstants.RIGHT);	
		}
		labelPanel.add(label);
	}
	
	/**
	 * Add a title label to the top of the form. All titles will be added
	 * to a {@link GridLayout} based panel.
	 * 
	 * @param title
	 */
	public void addTitleLabel(JComponent title) {
		titlePanel.add(title);
	}
	
	/**
	 * Create the item and label panels, each using a GridLayout.
	 * 
	 */
	private void createLayout() {
		if (itemPanel != null && labelPanel != null) {
			return;
		}
		itemPanel = new JPanel(new GridLayout(0, 1, 3, 3));
		labelPanel = new JPanel(new GridLayout(0, 1, 3, 3));
	}
	
	/**
	 * Initialize this component.
	 */
	private void init() {
		// set layout
		setLayout(new BorderLayout());
		setOpaque(false);
		
		createLayout();
		
		// set border space around each item
		labelPanel.setBorder(new EmptyBorder(0, 0, 0, 3));
		itemPanel.setBorder(new EmptyBorder(0, 0, 0, 3));
		
		// initialize title panel
		titlePanel = new JPanel(new GridLayout(0, 1, 3, 3));
		titlePanel.setBorder(new EmptyBorder(0, 0, 15, 0));

		// bottom panel
		bottomPanel = new JPanel(new BorderLayout());
		
		// add title panel
		add(titlePanel, BorderLayout.NORTH);
		
		// item panel
		JPanel nestedPanel = new JPanel();
		nestedPanel.setOpaque(false);
		nestedPanel.setLayout(new BorderLayout());
		nestedPanel.add(labelPanel, BorderLayout.WEST);
		nestedPanel.add(itemPanel, BorderLayout.CENTER);
		
		JPanel north = new JPanel(new BorderLayout());
		north.setOpaque(false);
		north.add(nestedPanel, BorderLayout.NORTH);
		
		// add to this component
		add(north, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Set the bottom component of this form
	 * 
	 * @param bottom the component will be set
	 * @param addBorder if any border should be added
	 */
	public void setBottomComponent(JComponent bottom, boolean addBorder) {
		bottomPanel.add(bottom, BorderLayout.CENTER);
		if (addBorder) {
			setBorder(new EmptyBorder(0, 0, 5, 0));
		}
	}
	
	/**
	 * Set the border space around each label/item
	 * 
	 * @param top
	 * @param left
	 * @param bottom
	 * @param right
	 */
	public void setBorderSpace(int top, int left, int bottom, int right) {
		labelPanel.setBorder(new EmptyBorder(top, left, bottom, right));
		itemPanel.setBorder(new EmptyBorder(top, left, bottom, right));
	}
	
	/**
	 * Set the horizontal gap between each entry item/label pair
	 * 
	 * @param hgap
	 */
	public void setHgap(int hgap) {
		if (itemPanel == null || labelPanel == null) {
			return;
		}
		((GridLayout)itemPanel.getLayout()).setHgap(hgap);
		((GridLayout)labelPanel.getLayout()).setHgap(hgap);
		
		revalidate();
	}
	
	/**
	 * Set the vertical gap between each entry item/label pair
	 * 
	 * @param vgap
	 */
	public void setVgap(int vgap) {
		if (itemPanel == null || labelPanel == null) {
			return;
		}
		((GridLayout)itemPanel.getLayout()).setVgap(vgap);
		((GridLayout)labelPanel.getLayout()).setVgap(vgap);
		
		revalidate();
	}
	
	/**
	 * Set the border of the title of the form 
	 * 
	 * @param border
	 */
	public void setTitleBorder(Border border) {
		if (titlePanel != null) {
			titlePanel.setBorder(border);
		}
	}
	
	/**
	 * Set if all panels are opaque
	 * 
	 * @param opaque
	 */
	public void setOpaque(boolean opaque) {
		super.setOpaque(opaque);
		if (itemPanel != null) {
			itemPanel.setOpaque(opaque);
		}
		if (labelPanel != null) {
			labelPanel.setOpaque(opaque);
		}
		if (titlePanel != null) {
			titlePanel.setOpaque(opaque);
		}
		if (bottomPanel != null) {
			bottomPanel.setOpaque(opaque);
		}
	}
}

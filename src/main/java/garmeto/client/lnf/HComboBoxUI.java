/*
 * Restyles Metal combo boxes with an image arrow button, a bordered editor and popup, one shared
 * list renderer and flat painting of the current value. createArrowButton stores the button that
 * paint later uses to place the popup. scrollBarChanged records that the list has already been
 * moved into a scroll pane. On each paint the popup is resized to fit its items and, while
 * visible, moved under the arrow button.
 */
package garmeto.client.lnf;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.widget.HScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ComboBoxEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxButton;
import javax.swing.plaf.metal.MetalComboBoxUI;

public class HComboBoxUI extends MetalComboBoxUI {

	private int width;
	/**
	 * This is the vertical room for the popup border set in createPopup: 1 + 1 + 2 px at the top
	 * and the same at the bottom make 8 px.
	 */
	private static final int borderOffset = 8;
	private boolean scrollBarChanged;
	private JButton b;
	private HPlainComboBoxRender pcbr;

	protected JButton createArrowButton() {
		ImageIcon arrowIcon = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_dropdown.png");
		b = super.createArrowButton();
		if (b instanceof MetalComboBoxButton) {
			MetalComboBoxButton cb = (MetalComboBoxButton) b;

			cb.setBorder(new EmptyBorder(0, 0, 0, 0));

			cb.setComboIcon(arrowIcon);
			cb.setPreferredSize(new Dimension(arrowIcon.getIconWidth(), arrowIcon.getIconHeight()));
			cb.setContentAreaFilled(false);
			cb.setOpaque(false);

			cb.addMouseListener(new IconEffect());
		}
		return b;
	}

	protected ComboBoxEditor createEditor() {
		ComboBoxEditor editor = super.createEditor();
		Component ce = editor.getEditorComponent();
		if (ce instanceof JComponent) {
			JComponent jc = (JComponent) ce;
			LineBorder border = new LineBorder(DefaultTheme.LIGHT_BLACK_THEME, 1);
			jc.setBorder(new CompoundBorder(border, new EmptyBorder(1, 1, 1, 1)));
		}
		return editor;
	}

	/**
	 * The renderer is created once per UI instance and then reused, so every call returns the same
	 * HPlainComboBoxRender.
	 */
	protected ListCellRenderer createRenderer() {
		if (pcbr == null) {
			pcbr = new HPlainComboBoxRender();
		}

		return pcbr;
	}

	protected ComboPopup createPopup() {
		ComboPopup cPopup = super.createPopup();
		if (cPopup instanceof JPopupMenu) {
			JPopupMenu jPopup = (JPopupMenu) cPopup;
			LineBorder border = new LineBorder(DefaultTheme.LIGHT_BLACK_THEME, 1);
			LineBorder line = new LineBorder(Color.white, 1);

			jPopup.setBorder(new CompoundBorder(new CompoundBorder(border, line), new LineBorder(DefaultTheme.menuGrey, 2)));
		}
		return cPopup;
	}

	public void paint(Graphics g, JComponent c) {
		if (popup != null) {
			JList list = popup.getList();
			Dimension d1 = list.getPreferredSize();
			Dimension d2 = list.getPreferredScrollableViewportSize();

			JPopupMenu popupMenu = null;
			if (popup != null && popup instanceof JPopupMenu) {
				popupMenu = (JPopupMenu) popup;

				width = getPreferredSize(popupMenu).width;
				int itemSize = list.getModel().getSize();
				// This runs at most once per UI instance. When the item count first exceeds the
				// visible rows, the list is moved into a scroll pane that fills the popup.
				if (!scrollBarChanged && itemSize > list.getVisibleRowCount()) {
					popupMenu.removeAll();
					popupMenu.setLayout(new BorderLayout());
					popupMenu.add(new HScrollPane(list), BorderLayout.CENTER);
					scrollBarChanged = true;
				}

				// An empty list gets no border allowance added to its height.
				int lastBorder = borderOffset;
				if (itemSize <= 0) {
					lastBorder = 0;
				}

				// The height is the smaller of the full list height and the visible-row viewport
				// height, plus the border. For example, a 90 px list with a 144 px viewport gives
				// 98, and a 360 px list gives 152.
				if (d1.height < d2.height) {
					popupMenu.setPreferredSize(new Dimension(width, d1.height + lastBorder));
				} else {
					popupMenu.setPreferredSize(new Dimension(width, d2.height + lastBorder));
				}

				// force the popup menu show at the correct position
				if (popupMenu.isVisible()) {
					Point pt = b.getLocationOnScreen();
					if (pt != null) {
						// This right-aligns the popup with the arrow button and places it just
						// below. A button at x 500 that is 18 px wide, with a 160 px popup, puts
						// the popup at x 358.
						popupMenu.setLocation((int) pt.getX() + b.getWidth() - width, (int) pt.getY() + b.getHeight());
					}
				}

				popupMenu.revalidate();
			}
		}

		super.paint(g, c);

	}

	public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus) {
		// can change UI here to fit the theme for the combobox selected value
		// when
		// you press different key

		Object item = comboBox.getSelectedItem();
		if (item != null) {
			g.setColor(Color.black);
			// The baseline sits 4 px below the vertical middle of bounds, e.g. 13 for an 18 px
			// high area. The text is drawn in black without going through the list renderer.
			g.drawString(item.toString(), bounds.x + 4, (bounds.height / 2) + 4);
		}
	}

	public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
		// can change UI here to fit the theme for the combobox current
		// selected value background
		g.setColor(DefaultTheme.LIGHT_BLACK_THEME);
		// Only an outline is drawn, with no fill; height minus one keeps the bottom line inside
		// the bounds.
		g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height - 1);
	}

	/**
	 * Swaps the arrow icon on hover. The cast holds because the listener is only added to the
	 * MetalComboBoxButton in createArrowButton.
	 */
	private class IconEffect extends MouseAdapter {

		public void mouseEntered(MouseEvent e) {
			((MetalComboBoxButton) e.getSource()).setComboIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR
					+ "btn_dropdown_on.png"));
		}

		public void mouseExited(MouseEvent e) {
			((MetalComboBoxButton) e.getSource()).setComboIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR
					+ "btn_dropdown.png"));
		}
	}
}

/*
 * Abstract base for entries shown inside an HGroup, and a drag source that exports "group:uid"
 * text and can show a highlighted selected state. Subclasses supply name, uid, group, popup, init
 * and save. HGroup.addContentData calls init while isInit is false, and a group rename calls
 * setGroup and then save.
 */
package garmeto.client.widget;

import garmeto.arch.core.TransferableComponent;
import garmeto.client.lnf.DefaultTheme;

import java.awt.datatransfer.Transferable;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public abstract class HGroupCell extends JPanel implements TransferableComponent {

	private static final long serialVersionUID = 6817219248742051780L;
	
	/**
	 * addContentData calls init whenever this is false, so it stays false until a subclass sets
	 * it.
	 */
	protected boolean isInit;
	
	protected boolean isSelected;
	
	protected EmptyBorder empty;
	
	protected EmptyBorder unselected;

	protected LineBorder line;
	
	protected JPopupMenu popup;
	
	public void cleanup(JComponent c, Transferable data, int action) {
	}
	
	/**
	 * Example: uid 42 in group Friends exports "Friends:42", which HGroup.importTextData splits at
	 * the colon.
	 */
	public String exportTextData() {
		return getGroup() + ":" + getUID();
	}
	
	public abstract JPopupMenu getPopupMenu();
	
	public abstract String getDisplayName();
	
	public abstract String getUID();
	
	public abstract String getGroup();
	
	public int getSourceActions() {
		return TransferHandler.MOVE;
	}
	
	public void importTextData(JComponent c, String data) {
	}
	
	/**
	 * setSelected uses these borders, so this must have run before the first selection change.
	 */
	protected void initCell() {
		empty = new EmptyBorder(1, 1, 1, 1);
		unselected = new EmptyBorder(1, 1, 1, 1);
		line = new LineBorder(DefaultTheme.DARK_PINK_THEME, 1);
		setBorder(empty);
	}
	
	public abstract void init();
	
	public boolean isInit() {
		return isInit;
	}
	
	public boolean isSelected() {
		return isSelected;
	}
	
	public boolean isDropSource() {
		return true;
	}
	
	public boolean isDropTarget() {
		return false;
	}
	
	public abstract void save(File file);
	
	public abstract void setGroup(String group);
	
	public void setSelected(boolean selected) {
		// Returning early when the state is unchanged skips a repeated border swap and repaint.
		if(isSelected == selected) {
			return;
		}
		isSelected = selected;
		if (isSelected) {
			setOpaque(true);
			setBackground(DefaultTheme.LIGHT_PINK_THEME);
			setBorder(new CompoundBorder(line, unselected));
		} else {
			setOpaque(false);
			setBorder(empty);
		}
		revalidate();
		repaint();
	}
}

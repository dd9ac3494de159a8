package garmeto.client.widget.panel;

import garmeto.arch.core.DisplayableSharedItem;
import garmeto.arch.core.HaltThread;
import garmeto.arch.core.JITComponent;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HScrollPane;
import garmeto.util.SharedFileTableThread;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class BrowseSharedPanel extends JPanel implements JITComponent, DisplayableSharedItem, HaltThread
{
	private static final long serialVersionUID = 2184132006013023414L;

	// Data Layers
	private boolean isInit;

	// Temp
	private JPanel contentPanel;
	private JComponent result;
	private String id;

	// Display
	private JLabel mode;
	private JLabel bl;
	private JLabel info;
	private SharedFileTableThread sftt;

	/**
	 * Default Constructor - Initialised (empty) viewer.
	 */
	public BrowseSharedPanel()
	{
		super(new BorderLayout());
		setOpaque(false);

		bl = new JLabel("<html>User has disallowed public viewing of his/her information.</html>");
		bl.setOpaque(false);
		bl.setHorizontalAlignment(SwingConstants.CENTER);
		bl.setVerticalAlignment(SwingConstants.CENTER);
	}

	/**
	 * Initialise Viewing Panel.
	 */
	public void init()
	{
		if (!isInit)
		{
			contentPanel = new JPanel(new BorderLayout());
			contentPanel.setOpaque(false);

			result = new JLabel(" Updating data from server, please wait...");
			((JLabel) result).setHorizontalAlignment(SwingConstants.CENTER);
			result.setOpaque(false);
			contentPanel.add(result, BorderLayout.CENTER);

			add(initHeader(), BorderLayout.NORTH);

			HScrollPane pane = new HScrollPane(contentPanel);
			pane.setOpaque(false);
			pane.getViewport().setOpaque(false);
			add(pane, BorderLayout.CENTER);
			setBorder(new EmptyBorder(0, 1, 0, 1));
		}

		isInit = true;
	}

	/**
	 * Initialise HEADER Component.
	 * 
	 * @return JComponent - The component to be used as the header of the STATUS TABLE.
	 */
	private JComponent initHeader()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(true);
		panel.setBackground(new Color(206, 206, 206));
		panel.setBorder(new EmptyBorder(3, 15, 3, 15));

		info = new JLabel("Updating...");
		info.setOpaque(false);
		info.setFont(new Font("Tahoma", Font.PLAIN, 12));
		mode = new JLabel("Updating...");
		mode.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		mode.setOpaque(false);

		panel.add(info, BorderLayout.WEST);
		panel.add(mode, BorderLayout.EAST);
		return panel;
	}

	/**
	 * Returns TRUE/FALSE to indicate if the panel has been initialised.
	 */
	public boolean isInit()
	{
		return isInit;
	}

	/**
	 * Force complete refresh of data.
	 */
	public void refresh()
	{
		stopThreads();
		resetData();
		sftt = new SharedFileTableThread(this, id);
		sftt.setPopupDisabled(true);
		Thread thread = new Thread(sftt);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Reset / Initialise data.
	 */
	public void resetData()
	{
		info.setText("Loading, Please wait...");
		info.revalidate();
		info.repaint();

		mode.setText("Updating...");
		mode.revalidate();
		mode.repaint();

		if (result != null)
		{
			contentPanel.remove(result);
			contentPanel.revalidate();
			contentPanel.repaint();
			result = null;
		}
	}

	// Display Blocked Message
	private void setPrivateDisplay()
	{
		remove(result);
		contentPanel.add(bl, BorderLayout.CENTER);
		contentPanel.revalidate();
		bl.revalidate();
		mode.setText("Private");
		contentPanel.repaint();
	}

	// Display Shared Items
	private void setPublicDisplay()
	{
		contentPanel.remove(bl);
		info.setText("<html><b>" + sftt.getItemCount() + "</b> File(s)</html>");
		mode.setText("Public");
	}

	/**
	 * Show the shared item results, or the blocked message if the user's items are private.
	 * 
	 * @param result
	 *            Component holding the results.
	 */
	public void showResults(JComponent result)
	{
		if (this.result != null)
		{
			contentPanel.remove(this.result);
		}
		this.result = result;

		if (sftt.isBlocked())
		{
			setPrivateDisplay();
			return;
		}

		setPublicDisplay();
		contentPanel.add(this.result, BorderLayout.CENTER);
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	/**
	 * Stop search thread(s).
	 */
	public void stopThreads()
	{
		if (sftt != null) sftt.stop();
	}

	/**
	 * For display update of user data.
	 */
	public void updateInfo(String id)
	{
		this.id = id;
		refresh();
	}
}

package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
  * Generic dialog that every dialog can inherit from.
  */
public class HGenericDialog {

   protected HDialog dialog; // reference to garmeto dialog
   private static Frame root = null; // all dialogs will be relative to this

   public HGenericDialog() {
      if (root != null) {
         dialog = new HDialog(root);
      } else {
         dialog = new HDialog();
      }
   }

   public HGenericDialog(Frame frame) {
      dialog = new HDialog(frame);
   }

   public HGenericDialog(Dialog genericDialog) {
      dialog = new HDialog(genericDialog);
   }

   public void dispose() {
      dialog.dispose();
   }

   public HDialog getDialog() {
      return dialog;
   }

   /**
     * Creates an image button with optional rollover and pressed icons.
     */
   protected JButton initButton(
      String icon, String rollover, String pressed) {
      ImageIcon imgIcon = ResourceLocater.getImageIcon(icon);

      JButton jb = new JButton(imgIcon);
      jb.setPreferredSize(new Dimension(
            imgIcon.getIconWidth()+2, imgIcon.getIconHeight()+2));
      jb.setContentAreaFilled(false);
      jb.setBorderPainted(false);
      jb.setFocusPainted(false);

      if (rollover != null && rollover.length() > 0) {
         imgIcon = ResourceLocater.getImageIcon(rollover);
         jb.setRolloverEnabled(true);
         jb.setRolloverIcon(imgIcon);
      }

      if (pressed!= null && pressed.length() >0) {
         jb.setPressedIcon(ResourceLocater.getImageIcon(pressed));
      }

      return jb;
   }

   /**
    * @param resizable Whether the dialog is resizable.
    */
   public void setResizable(boolean resizable) {
      dialog.setResizable(resizable);
   }

   /**
     * Sets the size and location of this dialog.
     */
   public void setBounds(int x, int y, int width, int height) {
      dialog.setBounds(x, y, width, height);
   }

   /**
     * Sets whether this is a modal dialog.
     */
   public void setModal(boolean modal) {
      dialog.setModal(modal);
   }

   public void setVisible(boolean visible) {
      dialog.setVisible(visible);
   }

   public void setTitle(String title) {
      dialog.setTitle(title);
   }

   public void setSize(int width, int height) {
      dialog.setSize(width, height);
   }

   /**
    * Sets this dialog's location relative to the parent window.
    */
   public void setLocationRelativeToParent() {
      if (root != null) {
         dialog.setLocationRelativeTo(root);
      }
   }

   /**
    * Allows certain dialog to set itself relative
    * to the root frame.
    * @param parent The parent frame.
    */
   public static void setRoot(Frame parent) {
      root = parent;
   }
   
   /**
    * Sets the minimum size of this Dialog
    */
   public void setMinimumSize(int width, int height){
	   dialog.setMinimumSize(width, height);
   }
}

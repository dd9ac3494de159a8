/*
 * Carries plain text through Swing copy, paste and drag-and-drop for components implementing
 * TransferableComponent, handing each stage to the component. canImport needs a string flavor and
 * the component's drop-target flag. createTransferable wraps the exported text in a
 * StringSelection, exportDone returns cleanup to the source, and importData rechecks canImport
 * before handing the read string to importTextData. Components of other types accept no import and
 * export nothing.
 */
package garmeto.client.widget.dnd;

import garmeto.arch.core.TransferableComponent;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class TextTransferHandler extends TransferHandler
{
    private static final long serialVersionUID = -2125830746097362685L;

    /**
     * Check if the incoming data has a String type and the component accepts drops.
     */
    public boolean canImport(JComponent comp, DataFlavor[] flavors)
    {
        // Returns at the first string flavor, so the answer then depends only on isDropTarget;
        // other flavors or component types are refused.
        if (comp instanceof TransferableComponent)
            for (int i = 0; i < flavors.length; i++)
                if (DataFlavor.stringFlavor.equals(flavors[i]))
                    return (((TransferableComponent)comp).isDropTarget());

        return false;
    }

    /**
     * Create the transferable object.
     */
    protected Transferable createTransferable(JComponent c)
    {
        if (c instanceof TransferableComponent)
        {
            TransferableComponent textComponent = (TransferableComponent)c;
            return (new StringSelection(textComponent.exportTextData()));
        }
        return null;
    }

    /**
     * Do the cleanup work such as deleting text like in MOVE operation.
     */
    protected void exportDone(JComponent c, Transferable t, int action)
    {
        if (c instanceof TransferableComponent)
            ((TransferableComponent)c).cleanup(c, t, action);
    }

    /**
     * Get the source actions this component supports.
     */
    public int getSourceActions(JComponent c)
    {
        if (c instanceof TransferableComponent)
           return ((TransferableComponent)c).getSourceActions();

        // Other sources still report copy and move, though createTransferable returns null for
        // them.
        return COPY_OR_MOVE;
    }

    /**
     * Import the text into the component.
     */
    public boolean importData(JComponent comp, Transferable t)
    {
        DataFlavor[] flavors = t.getTransferDataFlavors();
        if (canImport(comp, flavors))
        {
            // Any failure reading the string flavor is caught by the empty handler and ends in the
            // false return below.
            try
            {
                String text = (String)t.getTransferData(DataFlavor.stringFlavor);

                if (comp instanceof TransferableComponent)
                    ((TransferableComponent)comp).importTextData(comp, text);
                else
                    return false;

                return true;
            }
            catch (Exception e)
            {}
        }
        return false;
    }

}

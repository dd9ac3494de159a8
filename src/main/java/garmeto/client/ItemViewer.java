/*
 * ItemViewer shows received inbox items in dialogs and records what the user does with them. Each
 * view method loads a MetaMessage from the item's file, builds the text to show, and opens a
 * dialog. When the status must change, it calls changeStatus to rewrite that file, updates the
 * selected row of the shared HItemsPanel, and for several item kinds sends
 * InboxManager.responseNotice. Flower and testimonial answers are also sent to the server through
 * ClientAdapter or TestimonialManager.
 */
package garmeto.client;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaInbox;
import garmeto.arch.metadata.MetaMessage;
import garmeto.arch.metadata.MetaTestimonial;
import garmeto.client.widget.dialog.HFlowerSelectionDialog;
import garmeto.client.widget.dialog.HMessageDisplayDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HTestimonialDialog;
import garmeto.client.widget.panel.HItemsPanel;
import garmeto.util.ByteVector;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.Cursor;
import java.io.File;

import org.w3c.dom.Document;

public class ItemViewer {

    /**
     * Accepted testimonials are saved here as UID.xml before upload, and createTestimonial deletes
     * that file again if the upload reports failure.
     */
    private static final String testimonialDir = FileConstant.STATE_DIR + File.separator + "testimonial";
    /**
     * The panel that owns the item list, whose selected row gets the new status and whose cursor
     * is switched to busy while a message loads.
     */
    private HItemsPanel itemPanel;

    public ItemViewer (HItemsPanel itemsPanel) {
		itemPanel = itemsPanel;
	}

    /**
     * Builds a fresh MetaMessage instead of editing the old one, copying type, UID and text,
     * setting the new status, and re-adding only the fields known for its type. A type outside the
     * branches below is saved with no extra fields. A save failure is reported in a dialog and
     * never propagates to the caller.
     */
    public static void changeStatus (MetaMessage message, String status) {

        MetaMessage newMessage = new MetaMessage(message.getType());
        newMessage.setUID(message.getUID());
        newMessage.setMessage(message.getMessage());
        newMessage.setStatus(status);

        // check for type subfields
        if (message.getType() == 31) {
            Document doc = message.getDocument();
            String gender = TagExtractor.extractTagValue(doc, "gender");
            String date = TagExtractor.extractTagValue(doc, "date");

            DOMTag rootTag = new DOMTag("http://www.garmeto.com", "Info");
			// The declared type name is taken from the value's own class, which is String here.
			rootTag.appendTag("gender", gender.getClass().getName(), gender, false);
			rootTag.appendTag("date", date.getClass().getName(), date, false);
			newMessage.append(rootTag);
		} else if (message.getType() == 13) {
            Document doc = message.getDocument();
            String flower = TagExtractor.extractTagValue(doc, "flower");

            DOMTag rootTag = new DOMTag("http://www.garmeto.com", "Info");
			rootTag.appendTag("flower", flower.getClass().getName(), flower, false);
			newMessage.append(rootTag);
		} else if (message.getType() == 17) {
            Document doc = message.getDocument();
            String name = TagExtractor.extractTagValue(doc, "name");
            String size = TagExtractor.extractTagValue(doc, "size");

            DOMTag rootTag = new DOMTag("http://www.garmeto.com", "Data");
			rootTag.appendTag("name", name.getClass().getName(), name, false);
			rootTag.appendTag("size", size.getClass().getName(), size, false);
			newMessage.append(rootTag);
		} else if (message.getType() == 11 ||
                   message.getType() == 7) {
            // Types 11 and 7 share the same three fields, so one branch rebuilds both.
            Document doc = message.getDocument();
            String reference = TagExtractor.extractTagValue(doc, "reference");
            String zone = TagExtractor.extractTagValue(doc, "zone");
            String dateTime = TagExtractor.extractTagValue(doc, "dateTime");

            DOMTag rootTag = new DOMTag("http://www.garmeto.com", "Info");
			rootTag.appendTag("reference", String.class.getName(), reference, false);
			rootTag.appendTag("zone", String.class.getName(), zone, false);
			// dateTime is declared with the Long type name although its value is the text read
			// from the tag.
			rootTag.appendTag("dateTime", Long.class.getName(), dateTime, false);
			newMessage.append(rootTag);
		} else if (message.getType() == 33) {
            Document doc = message.getDocument();
            String referral = TagExtractor.extractTagValue(doc, "referral");

            DOMTag rootTag = new DOMTag("http://www.garmeto.com", "Info");
			rootTag.appendTag("referral", referral.getClass().getName(), referral, false);
			newMessage.append(rootTag);
		}

        // The save goes to the old message's own file, so the inbox entry is replaced in place
        // rather than duplicated.
        File file = message.getFile();
        try {
            newMessage.save(file);
        } catch (Exception exp) {
            HOptionDialog.showMessageDialog("Garmeto - Change Message Status Error", "Unable to change the status of the message, "+file.getAbsolutePath()+".");
        }
    }

    /**
     * Turns an accepted testimonial message into a MetaTestimonial holding its text, gender and
     * date. It saves the testimonial locally, then uploads it together with the source message's
     * file name. A failed upload removes the local copy and warns the user, while a successful one
     * refreshes the panel's testimonial list.
     */
    private void createTestimonial (String UID, File filePath, MetaMessage message) {

        MetaTestimonial type = new MetaTestimonial();

        String description = message.getMessage();
        type.setDescription(description);

        Document document = message.getDocument();

        String gender = TagExtractor.extractTagValue(document, "gender");
        type.setGender(gender);

        String date = TagExtractor.extractTagValue(document, "date");
        type.setDate(date);

        try {
            File typeFile = new File(testimonialDir + File.separator + UID + ".xml");
            type.save(typeFile);

            boolean success = TestimonialManager.uploadTestimonial(typeFile, filePath.getName());
            if (!success) {
                typeFile.delete();
                HOptionDialog.showMessageDialog("Garmeto - Testimonial Upload Error", "Unable to upload testimonial to the remote server.");
            } else {
                HItemsPanel.updateTestimonials();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            HOptionDialog.showMessageDialog("Garmeto - Testimonial Save Error", "Unable to save testimonial to your local cache.");
        }
    }

    /**
     * Asks whether to download, settles any file already at the target, then starts the transfer.
     * tempDir is joined to title with no separator, so it must already end with one for the file
     * to land inside it.
     */
    public void viewDownload (String size, String title, File file, String tempDir) {

        MetaMessage message = new MetaMessage(file);
        String speech = message.getMessage();

        // Plain text is wrapped in html so the question can go before the closing tag. For
        // example, "<html>Hi</html>" has "</html>" at index 8, which gives
        // "<html>Hi<br>...file?</b></center></html>".
        if (speech.lastIndexOf("</html>") < 0)
            speech = "<html>" + TagExtractor.convertTextSpaceToHTML(speech) + "</html>";
        StringBuffer buffer = new StringBuffer(speech);
        int index = speech.lastIndexOf("</html>");
        buffer.insert(index, "<br><br><center><b>Do you want to download the file?</b></center>");

        int result = HOptionDialog.showConfirmationDialog(null,
                                                      "Garmeto - Download File",
                                                      buffer.toString(),
                                                      0);
        // Only a result of 0 continues, and any other answer leaves without touching the disk.
        if (result == 0) {
            File finalFile = new File(tempDir + title);

            if (finalFile.exists()) {

                if (!finalFile.canRead() || !finalFile.canWrite()) {
                    HOptionDialog.showMessageDialog("Garmeto - Permission Warning", "<html>Unable to override existing file <b>"+finalFile.getName()+"</b>.</html>");
                    return;
                }

                // size is parsed as a decimal long, so text that is not a number throws
                // NumberFormatException here.
                long bytes = new Long(size).longValue();
                // The existing length decides the case. With size "1000", a 400-byte file asks
                // about resuming, a 1000-byte file asks about overriding, and a 1200-byte file is
                // deleted without asking as corrupted.
                long curTotal = finalFile.length();

                if (curTotal < bytes) {
                    result = HOptionDialog.showConfirmationDialog(null,
                                                              "Garmeto - Partial File Exists",
                                                              "<html><b>" + finalFile.getName() + "</b> seems to have been partially downloaded."+
                                                              "<br><br><center><b>Do you want to resume the download?</b></center></html>",
                                                              0);
                    // A result of 2 deletes the partial file so the transfer starts from zero. Any
                    // other result keeps the file as it is.
                    if (result == 2) {
                        if (!finalFile.delete()) {
                            HOptionDialog.showMessageDialog("Garmeto - File Delete Error", "<html>Uable to remove partial downloaded file <b>"+finalFile.getName()+"</b>.</html>");
                            return;
                        }
                    }
                } else if (curTotal == bytes) {
                    result = HOptionDialog.showConfirmationDialog(null,
                                                              "Garmeto - File Already Downloaded",
                                                              "<html>File <b>" + finalFile.getName() + "</b> already appears to be downloaded."+
                                                              "<br><br><center><b>Do you want to override it?</b></center></html>",
                                                              0);

                    // Here a result of 2 abandons the download, and any other answer deletes the
                    // finished file before downloading again.
                    if (result == 2)
                        return;
                    else {
                        if (!finalFile.delete()) {
                            HOptionDialog.showMessageDialog("Garmeto - File Delete Error", "<html>Uable to remove previous downloaded file <b>"+finalFile.getName()+"</b>.</html>");
                            return;
                        }
                    }
                } else {
                    if (!finalFile.delete()) {
                        HOptionDialog.showMessageDialog("Garmeto - File Delete Error", "<html>Uable to remove corrupted file <b>"+finalFile.getName()+"</b>.</html>");
                        return;
                    }
                }

            }

            // Reached when there was no file, when a partial file was kept, or after a deletion
            // succeeded. The panel gets the expected size as text.
            itemPanel.startDownloadItem(title, finalFile, size);

            // The message is marked with DOWNLOAD_STATUS[2] as soon as the transfer starts, not
            // when it ends. The notice is sent only on the first change, so a repeated view sends
            // nothing.
            String status = message.getStatus();
            if (HItemsPanel.DOWNLOAD_STATUS[2].compareTo(status) != 0) {
                changeStatus(message, HItemsPanel.DOWNLOAD_STATUS[2]);
                InboxManager.responseNotice(file.getName());
            }
        }
    }

    /**
     * Shows a received flower with its picture. Only an item whose status equals STATUS_TYPE[0]
     * gets a dialog that asks for a response, and any other status gets a plain message.
     */
    public void viewFlower (String title, File file, boolean updateStatus) {

        MetaMessage message = new MetaMessage(file);
        String status = message.getStatus();
        String fullName = DataBrowsingManager.getDisplayName(message.getUID(), false);

		String speech = message.getMessage();

        Document document = message.getDocument();
        String flowerType = TagExtractor.extractTagValue(document, "flower");

        // The notice goes right after the opening html tag. "Hi <html>there" first becomes
        // "<html>Hi there", and then the notice is inserted at index 6, just past "<html>".
        String notice = "<br>You have received a " + flowerType + " from <b>" + fullName + "</b>!<br><br>";
        int index = speech.indexOf("<html>");
        if (index >= 0) {
            if (!speech.startsWith("<html>"))
                speech = "<html>" + speech.replaceFirst("<html>", "");
            // the <html> tag now sits at the start
            index = 0;
            StringBuffer buffer = new StringBuffer(speech);
            speech = buffer.insert(index+6, notice).toString();
        } else {
            String tempText = TagExtractor.convertTextSpaceToHTML(speech);
            speech = "<html>" + notice + tempText + "</html>";
        }

		// A flower that has already been answered is only shown again, and its status stays as it
		// is.
		if (HItemsPanel.STATUS_TYPE[0].compareTo(status) != 0) {
			HOptionDialog.showMessageDialog(null,
											"Garmeto - Flower Received (" + fullName + ")",
											speech,
											HFlowerSelectionDialog.getFlowerFile(flowerType));

            return;
        }

        String userChoice = HOptionDialog.showRequestDialog(null,
                                                            "Garmeto - Flower Received (" + fullName + ")",
                                                            speech,
                                                            HFlowerSelectionDialog.getFlowerFile(flowerType));

        // Nothing is sent or saved unless updateStatus is set and the dialog returned a non-empty
        // choice.
        if (updateStatus && userChoice != null && userChoice.length() > 0) {

            MetaInbox inbox = new MetaInbox();

            // STATUS_TYPE[3] adds a response instruction flagged true and STATUS_TYPE[4] one
            // flagged false. Any other choice adds no instruction, but the request is still sent.
            if (userChoice.compareTo(HItemsPanel.STATUS_TYPE[3]) == 0) {
                inbox.addResponseInstruction(message.getUID(), flowerType, true, file.getName());
            } else if (userChoice.compareTo(HItemsPanel.STATUS_TYPE[4]) == 0) {
                inbox.addResponseInstruction(message.getUID(), flowerType, false, file.getName());
            }

            ByteVector sendData = new ByteVector(1);
            sendData.setInstruction(inbox.getBytes());

            boolean success = ClientAdapter.booleanRequest(sendData, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);

            // A failed request only warns, and the local status below still changes.
            if (!success) {
                HOptionDialog.showMessageDialog(null,
                                                "Garmeto - Item Response Failed (" + fullName + ")",
                                                "Unable to notify <b>" + fullName + "</b> about your response to his/her gift.");
            }

            changeStatus(message, userChoice);

            itemPanel.updateSelectedItemStatus(userChoice);
        }

    }

    /**
     * Shows a notice's text as a message dialog and marks it read.
     */
    public void viewNotice (File file, boolean updateStatus) {

        Cursor previousCursor = itemPanel.getCursor();
		// The busy cursor covers only loading the file and resolving the sender's name. It is
		// restored before any dialog opens.
		itemPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        MetaMessage message = new MetaMessage(file);
        String speech = message.getMessage();
        String fullName = DataBrowsingManager.getDisplayName(message.getUID(), false);

        String title = "Garmeto - Notice From (" + fullName + ")";

		itemPanel.setCursor(previousCursor);

        // An empty or missing text shows an error, and the status is left unchanged.
        if (speech != null && speech.length() > 0) {
            HOptionDialog.showMessageDialog(title, speech);

            if (updateStatus) {
                String status = message.getStatus();

                // The status is set to STATUS_TYPE[2] only once. Later views skip both the file
                // rewrite and the notice.
                if (HItemsPanel.STATUS_TYPE[2].compareTo(status) != 0) {
                    changeStatus(message, HItemsPanel.STATUS_TYPE[2]);

                    itemPanel.updateSelectedItemStatus(HItemsPanel.STATUS_TYPE[2]);

                    InboxManager.responseNotice(file.getName());
                }
            }
        } else
            HOptionDialog.showMessageDialog(title, "Alert message is empty or corrupted.");
    }

    /**
     * Shows a message in a fixed-size modal dialog and marks it read once it has been seen.
     * viewRequest calls this with updateStatus false for requests that were already answered.
     */
    public void viewMessage (String title, File file, boolean updateStatus) {

        MetaMessage message = new MetaMessage(file);

        HMessageDisplayDialog dialog = new HMessageDisplayDialog(title);
        dialog.createNoticeType();
        dialog.setLocationRelativeToParent();
        dialog.setSize(370, 205);
        dialog.setModal(true);
        dialog.setResizable(false);

        String speech = message.getMessage();
        // With empty text the dialog still opens, just without any speech set.
        if (speech != null && speech.length() > 0)
            dialog.setSpeech (speech);

        // The dialog is modal, so the status update below runs after the user closes it.
        dialog.setVisible(true);

        if (updateStatus) {
            String status = message.getStatus();

            if (HItemsPanel.STATUS_TYPE[2].compareTo(status) != 0) {
                changeStatus(message, HItemsPanel.STATUS_TYPE[2]);

                itemPanel.updateSelectedItemStatus(HItemsPanel.STATUS_TYPE[2]);

                InboxManager.responseNotice(file.getName());
            }
        }
    }

    /**
     * Works the same way as viewMessage, but passes the message's referral tag to the dialog and
     * uses a taller window.
     */
    public void viewReferral (String title, File file, boolean updateStatus) {

        MetaMessage message = new MetaMessage(file);

        Document document = message.getDocument();
        String referral = TagExtractor.extractTagValue(document, "referral");

        HMessageDisplayDialog dialog = new HMessageDisplayDialog(title);
        dialog.createReferralType(referral);
        dialog.setLocationRelativeToParent();
        dialog.setSize(370, 225);
        dialog.setModal(true);
        dialog.setResizable(false);

        String speech = message.getMessage();
        if (speech != null && speech.length() > 0)
            dialog.setSpeech (speech);

        dialog.setVisible(true);

        if (updateStatus) {
            String status = message.getStatus();

            if (HItemsPanel.STATUS_TYPE[2].compareTo(status) != 0) {
                changeStatus(message, HItemsPanel.STATUS_TYPE[2]);

                itemPanel.updateSelectedItemStatus(HItemsPanel.STATUS_TYPE[2]);

                InboxManager.responseNotice(file.getName());
            }
        }
    }

    /**
     * Shows a request with response controls while its status equals STATUS_TYPE[0]. Otherwise it
     * falls back to a read-only viewMessage that changes no status.
     */
    public void viewRequest (String title, File file) {

        MetaMessage message = new MetaMessage(file);
        String status = message.getStatus();

        if (HItemsPanel.STATUS_TYPE[0].compareTo(status) != 0) {
            viewMessage(title, file, false);
            return;
        }

        HMessageDisplayDialog dialog = new HMessageDisplayDialog(title);
        dialog.createRequestType();
        dialog.setLocationRelativeToParent();
        dialog.setSize(370, 245);
        dialog.setModal(true);
        dialog.setResizable(false);

        String speech = message.getMessage();
        if (speech != null && speech.length() > 0)
            dialog.setSpeech (speech);

        // The file name is handed to the dialog as the reference the response belongs to.
        dialog.setReference(file.getName());

        dialog.setVisible(true);

        String userChoice = dialog.getRespond();

        // A null or empty response leaves the file and the panel unchanged. No responseNotice is
        // sent on this path.
        if(userChoice != null && userChoice.length() > 0) {
            changeStatus(message, userChoice);

            itemPanel.updateSelectedItemStatus(userChoice);
        }
    }

    /**
     * Shows a received testimonial. A pending one gets an accept or decline dialog with the
     * sender's image, an answered one is shown read-only, and empty text shows an error.
     */
    public void viewTestimonial (String UID, File file) {

        Cursor previousCursor = itemPanel.getCursor();
		itemPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        MetaMessage message = new MetaMessage(file);
        String status = message.getStatus();
        String fullName = DataBrowsingManager.getDisplayName(UID, false);
		String speech = message.getMessage();

        // userChoice stays null on the read-only and error paths, so the action block at the end
        // does nothing for them.
        String userChoice = null;

		itemPanel.setCursor(previousCursor);

        String notice = "You have received a testimonial from <b>" + fullName + "</b>.";

        if (speech != null && speech.length() > 0) {
            if (HItemsPanel.STATUS_TYPE[0].compareTo(status) != 0) {
                HOptionDialog.showMessageDialog("Garmeto - Testimonial Received (" + fullName + ")", speech);
                return;
            } else {
                int index = speech.indexOf("<html>");
                if (index >= 0) {
                    // The html is normalised as in viewFlower, but no notice is inserted, because
                    // the dialog shows the notice separately.
                    if (!speech.startsWith("<html>"))
                        speech = "<html>" + speech.replaceFirst("<html>", "");
                } else {
                    String tempText = TagExtractor.convertTextSpaceToHTML(speech);
                    speech = "<html>" + tempText + "</html>";
                }

                String image = GalleryManager.grabUserImageName(UID);
                userChoice = HTestimonialDialog.showRequestDialog(null,
                                                                  "Garmeto - Testimonial Received (" + fullName + ")",
                                                                  "<html>" + notice + "</html>",
                                                                  speech,
                                                                  image);
            }
        } else {
            HOptionDialog.showMessageDialog("Garmeto - Testimonial Error", "Unable to read testimonial. It is empty or has been corrupted.");
        }

        // take action on the user's choice
        if(userChoice != null && userChoice.length() > 0) {
            // STATUS_TYPE[3] saves and uploads the testimonial, and STATUS_TYPE[4] sends a
            // decline. Any other non-empty choice only records the status.
            if (userChoice.compareTo(HItemsPanel.STATUS_TYPE[3]) == 0)
                createTestimonial(UID, file, message);
            else if (userChoice.compareTo(HItemsPanel.STATUS_TYPE[4]) == 0)
                TestimonialManager.declineResponse(UID, file.getName());

            // The chosen status is saved even when the upload in createTestimonial failed.
            changeStatus(message, userChoice);
            itemPanel.updateSelectedItemStatus(userChoice);
        }
    }
}

/*
 * Manages the user's address book on both the server and the local disk: bookmarks, contacts,
 * contact groups, and mail to contacts. Each remote operation builds a DOMTag instruction that
 * names an AddressBook or Mail action, serializes it into a ByteVector, and sends it through
 * ClientAdapter to the default server and port. Most of these calls return the server's boolean
 * reply. Locally, each bookmark or contact is one file named by uid, and a contact file may hold a
 * saved MetaContact group. The static contactPanel is refreshed after changes, but only once
 * setContactPanel has supplied it.
 */
package garmeto.client;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaContact;
import garmeto.arch.metadata.MetaFile;
import garmeto.client.widget.dialog.HAddContactDialog;
import garmeto.client.widget.dialog.HMailEntryDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HServicePanel;
import garmeto.client.widget.panel.MyContactsPanel;
import garmeto.util.ByteVector;
import garmeto.util.CacheOperation;
import garmeto.util.FileOperation;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.w3c.dom.Document;

public class ContactsManager {
	/**
	 * Shared panel refreshed after adds, moves and removals. It stays null until setContactPanel
	 * is called, and every use checks for null first.
	 */
	private static MyContactsPanel contactPanel;

	/**
	 * Add a user to bookmark.
	 * 
	 * @param guiParent
	 * @param uid
	 * @return Whether the bookmark was created
	 */
	public static boolean addBookmark(Window guiParent, String uid) {
		// Delegates with interactive set to true, so the confirmation dialog is always shown.
		return addBookmark(guiParent, uid, true);
	}

	/**
	 * Asks the server to create the bookmark, then mirrors it as an empty local file and announces
	 * a mutual match if the server reports one. It returns false without sending anything when uid
	 * is the logged-in user's own uid or when the confirmation is declined.
	 */
	public static boolean addBookmark(Window guiParent, String uid, boolean interactive) {
		// cannot add itself
		if (HLoginPanel.getUID().compareTo(uid) == 0) {
			return false;
		}

		String name = DataBrowsingManager.getDisplayName(uid);

		if (interactive) {
			int response = HOptionDialog.showConfirmationDialog(guiParent, "Garmeto - Add Bookmark", "<html>Do you really want to add <b>" + name + "</b> to your bookmark?</html>",
					0);

			// A response of 2 is treated as declining, and the method returns before any server
			// request is made.
			if (response == 2) {
				return false;
			}
		}

		// The local bookmark is an empty file named by uid; only its presence matters, not its
		// contents.
		File bookmark = new File(FileConstant.BOOKMARKS_THEME_DIR + File.separator + uid);

		// add bookmark
		boolean[] result = createBookmark(uid);

		// The local file is created only after the server accepts. When result[0] is false, the
		// disk is left untouched, but the panel is still refreshed below.
		if (result[0]) {
			if (!bookmark.exists()) {
				// create local bookmark
				bookmark.getParentFile().mkdirs();

				try {
					bookmark.createNewFile();
				} catch (IOException e) {
					HOptionDialog.showMessageDialog("Garmeto - Add Bookmark Error", "<html>Unable to add <b>" + name + "</b> to your local bookmark.</html>");
					// The remote bookmark already exists at this point, so a false return here
					// means only the local copy could not be written.
					return false;
				}
			}

			// createBookmark sets result[1] when the reply's matched tag holds any non-empty value
			// other than Unknown.
			if (result[1]) {
				HOptionDialog.showMessageDialog("Garmeto - Bookmark Information", "<html>System Matchmaking Information:<br><b>" + name
						+ "</b> has bookmarked you as well!<br>Perhaps you should get to know each other?</html>");
			}
		}

		// update UI
		if (contactPanel != null) {
			try {
				// The panel is refreshed whatever the server answered. A refresh failure only
				// shows a message and does not change the returned value.
				contactPanel.restoreBookmarks();
			} catch (Exception x) {
				HOptionDialog.showMessageDialog("Garmeto - Update Bookmark Error", "<html>Unable to update <b>" + name + "</b> in your bookmark.</html>");
			}
		}

		return result[0];
	}

	/**
	 * Add a user to contact list.
	 * 
	 * @param uid
	 * @param group
	 * @param guiParent
	 * @param prompt -
	 *            whether the add-contact dialog should be shown
	 * @param synchronous -
	 *            whether to ask user to confirm before adding
	 * @param remark -
	 *            the reference sent when creating the remote contact
	 * @return Whether the operation is successful
	 */
	public static boolean addContact(String uid, String group, Window guiParent, boolean prompt, boolean synchronous, String remark) throws IOException {
		// check contact limit
		if (!HServicePanel.isPremiumUser() && MyContactsPanel.getContactCount() >= ServerConstant.MEMBER_CONTACT_LIMIT) {
			// Only non-premium users are limited. Because the test is >=, a user who already holds
			// exactly MEMBER_CONTACT_LIMIT contacts is refused.
			HOptionDialog.showMessageDialog("Garmeto - Add Contact Warning", "<html>You have exceeded your <b>basic membership</b> contact list limit.<br>Upgrade to " + "premium membership to add more contacts.</html>");
			return false;
		}

		String me = HLoginPanel.getUID();
		String name = DataBrowsingManager.getDisplayName(uid);

		// The checks run in order: own uid, already listed, then optional confirmation. Each
		// refusal returns false before any file or server work.
		if (me.compareTo(uid) == 0) {
			HOptionDialog.showMessageDialog("Garmeto - Add Contact Warning", "<html>You cannot add yourself to your own contact list.</html>");
			return false;
		} else if (MyContactsPanel.userExists(uid)) {
			HOptionDialog.showMessageDialog("Garmeto - Add Contact Warning", "<html>Contact <b>" + name + "</b> is already in your contact list.</html>");
			return false;
		} else if (synchronous) {
			int response = HOptionDialog.showConfirmationDialog(guiParent, "Garmeto - Add Contact", "<html>Do you really want to add <b>" + name + "</b> to your contact list?</html>",
					0);

			if (response == 2) {
				return false;
			}
		}

		// A single space is the default message when no dialog is shown. createContact and
		// uploadContact substitute the same placeholder for null.
		String message = " ";

		if (prompt) {
			// A null result from the dialog means it was cancelled. showAddMessageDialog turns an
			// empty message into a space, so a blank entry still proceeds.
			message = showAddMessageDialog(guiParent, uid);

			if (message == null) {
				// user cancel operation
				return false;
			}
		}

		// The state of the contact file picks the remote call. A non-empty file is uploaded with
		// its contents, a missing file triggers a fresh addContact request, and an existing empty
		// file is treated as already done.
		File contact = new File(FileConstant.CONTACTS_THEME_DIR + File.separator + uid);

		boolean success, okay = false;

		// When a group is given, the local file is written before the length check below, so the
		// saved group decides which remote call runs. Setting okay records that this local file
		// must be deleted if the server refuses.
		if (group != null && group.length() > 0) {
			// create local contact
			createLocalContact(uid, group);
			okay = true;
		}

		if (contact.length() > 0) {
			success = uploadContact(uid, message);
		} else if (!contact.exists()) {
			success = createContact(uid, message, remark);
		} else {
			success = true;
		}

		// Without a group, the local file is created only after the server has succeeded, so
		// nothing is left behind on failure.
		if (!okay) {
			// create local contact if group is not specified
			if (success) {
				createLocalContact(uid, group);
			} else {
				HOptionDialog.showMessageDialog("Garmeto - Add Contact Error", "<html>Unable to add <b>" + name + "</b> to your contact list." + "<br>He/She may have been added before." + "<br>Or you may have exceeded your given limit.</html>");
			}
		} else {
			// The local file was written first in this branch, so a remote failure deletes it
			// before the error is reported.
			if (!success) {
				// remote create fail, so remove local contact
				contact.delete();
				HOptionDialog.showMessageDialog("Garmeto - Add Contact Error", "<html>Unable to add <b>" + name + "</b> to your contact list." + "<br>He/She may have been added before." + "<br>Or you may have exceeded your given limit.</html>");
			}
		}

		// update UI
		if (contactPanel != null) {
			try {
				// restoreState reloads the panel after either outcome. Its exceptions are reported
				// but do not change the returned success.
				contactPanel.restoreState();
			} catch (Exception x) {
				HOptionDialog.showMessageDialog("Garmeto - Update Contact Error", "<html>Unable to update <b>" + name + "</b> in your contact list.</html>");
			}
		}

		return success;
	}

	/**
	 * Sends a declineResponse instruction carrying uid and remark, but only when no local contact
	 * file exists for uid; otherwise it returns false without a request. remark must be non-null
	 * because its class name is read.
	 */
	public static boolean declineResponse(String uid, String remark) {
		File file = new File(FileConstant.CONTACTS_THEME_DIR + File.separator + uid);

		if (file.exists()) {
			// contact already exists
			return false;
		}

		// prepare instruction
		DOMTag instruction = new DOMTag("http://www.service.example", "declineResponse", "garmeto.server.instruction.AddressBook", false, 2, true);
		instruction.appendTag("uid", uid.getClass().getName(), uid);
		instruction.appendTag("reference", remark.getClass().getName(), remark);

		ByteVector rawInstruction = new ByteVector(1);
		rawInstruction.setInstruction(instruction.toString().getBytes());

		// send instruction
		return (ClientAdapter.booleanRequest(rawInstruction, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT));
	}

	/**
	 * Create bookmark.
	 * @param uid
	 * @return - first boolean is for as result of creation, second boolean indicates matching.
	 */
	private static boolean[] createBookmark(String uid) {
		// prepare instruction
		DOMTag instruction = new DOMTag("http://www.service.example", "addBookmark", "garmeto.server.instruction.AddressBook", false, 1, true);
		instruction.appendTag("uid", uid.getClass().getName(), uid);

		ByteVector rawInstruction = new ByteVector(1);
		rawInstruction.setInstruction(instruction.toString().getBytes());

		// do process remotely and format the result
		String string = ClientAdapter.instructionRequest(rawInstruction, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
		// Both flags start false, so a null or empty reply yields "not created, not matched".
		boolean[] result = {false, false};

		if (string != null && string.length() > 0) {
			Document doc = DOMTag.parse(string, false);
			// parseBoolean returns false for a missing value or any text other than "true",
			// ignoring case.
			result[0] = Boolean.parseBoolean(TagExtractor.extractTagValue(doc, "Boolean"));

			String match = TagExtractor.extractTagValue(doc, "matched");

			if (match != null && match.length() > 0 && "Unknown".compareTo(match) != 0) {
				result[1] = true;
			}
		}

		return result;
	}

	/**
	 * Create remote contact.
	 * 
	 * @param uid
	 * @return Whether the server accepted the contact
	 */
	private static boolean createContact(String uid, String message, String remark) {
		// prepare instruction
		DOMTag instruction = new DOMTag("http://www.service.example", "addContact", "garmeto.server.instruction.AddressBook", false, 3, true);
		instruction.appendTag("uid", uid.getClass().getName(), uid);

		// Null message and remark become a single space, so getClass() is never called on null and
		// both tags always carry a value.
		if (message == null) {
			message = " ";
		}

		if (remark == null) {
			remark = " ";
		}

		instruction.appendTag("message", message.getClass().getName(), message);
		instruction.appendTag("reference", remark.getClass().getName(), remark);

		ByteVector rawInstruction = new ByteVector(1);
		rawInstruction.setInstruction(instruction.toString().getBytes());

		// send instruction
		return (ClientAdapter.booleanRequest(rawInstruction, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT));
	}

	/**
	 * Create local contact.
	 * 
	 * @param uid
	 * @param group
	 */
	private static void createLocalContact(String uid, String group) throws IOException {
		// check and create directory
		File dir = new File(FileConstant.CONTACTS_THEME_DIR);

		// Creates the contacts directory if needed, then an empty file for uid. An existing file
		// is kept and is rewritten only when a group is given.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		String filename = FileConstant.CONTACTS_THEME_DIR + File.separator + uid;
		File contact = new File(filename);

		if (!contact.exists()) {
			contact.getParentFile().mkdirs();
			contact.createNewFile();
		}

		// Without a group, a new contact stays an empty file, which addContact later reads as
		// "nothing to upload".
		if (group != null && group.length() > 0) {
			MetaContact data = new MetaContact();
			data.setGroup(group);
			
			// Save errors are swallowed here, so callers cannot tell whether the group was
			// actually stored.
			try {
				data.save(contact);
			} catch (Exception x) {
			}
		}
	}

	/**
	 * Download remote contacts.
	 * 
	 * @param uid
	 * @return - Error message, or <code>null</code>
	 */
	public static String downloadContacts(String uid) {
		// Downloaded contacts are cached per user under CACHE_DIR/uid/contacts.
		String folder = FileConstant.CACHE_DIR + File.separator + uid + File.separator + "contacts";
		File file = new File(folder);
		long now = System.currentTimeMillis();

		// The cached folder is reused when it was modified within the last 30000 ms and is not
		// empty. For example, a folder filled 10 seconds ago returns null at once, while an empty
		// folder or one 40 seconds old is wiped and downloaded again.
		if (file.exists() && file.lastModified() >= (now - 30000)) { // 30 seconds time out
			String[] names = file.list();

			if (names != null && names.length > 0) {
				return null;
			}
		}

		// clean up older directory
		FileOperation.removeEntireDirectory(file);

		// create new directory
		new File(folder).mkdirs();

		// prepare instruction
		DOMTag instruction = new DOMTag("http://www.service.example", "download", "garmeto.server.instruction.AddressBook", false, 1, true);
		instruction.appendTag("uid", uid.getClass().getName(), uid);

		ByteVector rawInstruction = new ByteVector(1);
		rawInstruction.setInstruction(instruction.toString().getBytes());

		// process remotely and format the result
		CacheData data = null;
		ClientAdapter client = new ClientAdapter(true);

		// init, send and recieveRaw must succeed in that order; any failure leaves data null.
		if (client.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT)) {
			if (client.send(rawInstruction)) {
				data = client.recieveRaw();
			}
		}

		// Both a failed exchange and a zero-size reply produce this fixed error text rather than
		// null.
		if (data == null || data.getSize() <= 0) {
			// communication failed or nothing was received
			return "Unable to download contact(s) due to unexpected error.";
		}

		client.close();

		String instr = data.getInstruction();

		// The reply counts as files only if its instruction text contains "<MetaFile". Otherwise
		// that instruction text is returned as the error message.
		if (instr != null && instr.length() > 0 && instr.indexOf("<MetaFile") >= 0) {
			// create directory
			File dir = new File(folder);

			if (!dir.exists()) {
				dir.mkdirs();
			}

			// convertToFile writes the received data into the folder. Both branches call cleanup
			// afterwards to release the received data.
			RemoteDataManager.convertToFile(data, folder);
			data.cleanup();

			return null;
		} else {
			data.cleanup();

			// server send back error instruction message
			return instr;
		}
	}

	/**
	 * Move a contact to different group.
	 * 
	 * @param uid -
	 *            the UID of the contact
	 * @param group -
	 *            the group for the contact to be moved to
	 * @param remark -
	 *            the remark to be used for moving the contact
	 * @return Whether the operation is successful
	 */
	public static boolean moveContact(String uid, String group, String remark) throws IOException {
		// cannot move itself
		if (HLoginPanel.getUID().compareTo(uid) == 0) {
			// A user can never move their own uid, so the method returns false with no side
			// effects.
			return false;
		}

		String name = DataBrowsingManager.getDisplayName(uid);
		File contact = new File(FileConstant.CONTACTS_THEME_DIR + File.separator + uid);
		boolean success = false;

		// With a null or empty group nothing is done, and the method returns false.
		if (group != null && group.length() > 0) {
			// The old file bytes are kept so that a failed upload can restore the previous group.
			// A null value means there was no file before, so the new file is deleted on failure
			// instead.
			byte[] previous = contact.exists() ? Files.readAllBytes(contact.toPath()) : null;
			createLocalContact(uid, group);
			// remark is passed as the upload's message text.
			success = uploadContact(uid, remark);

			if (success) {
				// update UI
				if (contactPanel != null) {
					try {
						// The entry is removed and the panel is then restored from disk, so the
						// contact reappears under its new group.
						contactPanel.removeContact(uid, false);
						contactPanel.restoreState();
					} catch (Exception x) {
						HOptionDialog.showMessageDialog("Garmeto - Update Contact Error", "<html>Unable to update <b>" + name + "</b> in your contact list.</html>");
					}
				}
			} else {
				if (previous != null) {
					Files.write(contact.toPath(), previous);
				} else {
					contact.delete();
				}
				HOptionDialog.showMessageDialog("Garmeto - Move Contact Error", "<html>Unable to move <b>" + name + "</b> to your contact group <b>" + group + "</b>.");
			}
		}

		return success;
	}

	/**
	 * Shows a modal add-contact dialog owned by guiParent when it is a Frame or Dialog, and
	 * unowned otherwise. It returns null only when the user cancels; a null or empty message
	 * becomes a single space.
	 */
	public static String showAddMessageDialog(Window guiParent, String uid) {
		String message = null;

		// show leave-a-message dialog
		HAddContactDialog addDialog = null;

		if (guiParent != null) {
			if (guiParent instanceof Frame) {
				addDialog = new HAddContactDialog(uid, (Frame) guiParent);
			} else if (guiParent instanceof Dialog) {
				addDialog = new HAddContactDialog(uid, (Dialog) guiParent);
			} else {
				addDialog = new HAddContactDialog(uid);
			}
		} else {
			addDialog = new HAddContactDialog(uid);
		}

		addDialog.setLocationRelativeToParent();
		addDialog.setSize(390, 245);
		addDialog.setResizable(false);
		// Setting modal before setVisible makes setVisible block until the dialog closes, so
		// isCancel and getMessage read the final input.
		addDialog.setModal(true);
		addDialog.setVisible(true);

		if (addDialog.isCancel()) {
			return null;
		}

		message = addDialog.getMessage();

		if (message == null || message.length() <= 0) {
			message = " ";
		}

		return message;
	}

	/**
	 * Remove bookmark
	 * 
	 * @param guiParent
	 * @param uid
	 * @return Whether the bookmark was removed remotely
	 */
	public static boolean removeBookmark(Window guiParent, String uid) {
		// Delegates with interactive set to true, so the user is asked to confirm.
		return removeBookmark(guiParent, uid, true);
	}

	/**
	 * Remove bookmark
	 * 
	 * @param guiParent
	 * @param uid
	 * @param interactive -
	 *            whether to ask user to confirm before removing
	 * @return Whether the bookmark was removed remotely
	 */
	public static boolean removeBookmark(Window guiParent, String uid, boolean interactive) {
		String name = DataBrowsingManager.getDisplayName(uid);

		if (interactive) {
			int response = HOptionDialog.showConfirmationDialog(guiParent, "Garmeto - Delete Bookmark", "<html>Do you really want to remove <b>" + name + "</b> from your bookmark?</html>",
					0);

			// A response of 2 aborts, and the method returns false without contacting the server.
			if (response == 2) {
				return false;
			}
		}

		// prepare instruction
		DOMTag instruction = new DOMTag("http://www.service.example", "removeBookmark", "garmeto.server.instruction.AddressBook", false, 1, true);
		instruction.appendTag("uid", uid.getClass().getName(), uid);

		ByteVector rawInstruction = new ByteVector(1);
		rawInstruction.setInstruction(instruction.toString().getBytes());

		// send instruction
		boolean success = ClientAdapter.booleanRequest(rawInstruction, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);

		// The local file is deleted only after the server confirms. If no local file exists, the
		// result is still success and the panel is left alone.
		if (success) {
			String filename = FileConstant.STATE_DIR + File.separator + "bookmarks" + File.separator + uid;
			File bookmark = new File(filename);

			// The panel is updated only when the local delete actually succeeds; a failed delete
			// shows an error but still returns true.
			if (bookmark.exists()) {
				if (!bookmark.delete()) {
					HOptionDialog.showMessageDialog("Garmeto - Remove Bookmark Error", "<html>Unable to remove local copy of <b>" + name + "</b> from your bookmark.</html>");
				} else {
					// update UI
					if (contactPanel != null) {
						contactPanel.removeContact(uid, true);
					}
				}
			}
		} else {
			HOptionDialog.showMessageDialog("Garmeto - Remove Bookmark Error", "<html>Unable to remove <b>" + name + "</b> from your bookmark.</html>");
		}

		return success;
	}

	/**
	 * Remove a user from contact list.
	 * 
	 * @param guiParent
	 * @param uid
	 * @param interactive -
	 *            whether to ask user to confirm before removing
	 * @return Whether the contact was removed remotely
	 */
	public static boolean removeContact(Window guiParent, String uid, boolean interactive) {
		// The display name is needed here only for the confirmation text; it is looked up again
		// after the request for the result messages.
		if (interactive) {
			String name = DataBrowsingManager.getDisplayName(uid);
			int response = HOptionDialog.showConfirmationDialog(guiParent, "Garmeto - Delete Contact", "<html>Do you really want to remove <b>" + name + "</b> from your contact list?</html>",
					0);

			if (response == 2) {
				return false;
			}
		}

		// prepare instruction
		DOMTag instruction = new DOMTag("http://www.service.example", "removeContact", "garmeto.server.instruction.AddressBook", false, 1, true);
		instruction.appendTag("uid", uid.getClass().getName(), uid);

		ByteVector rawInstruction = new ByteVector(1);
		rawInstruction.setInstruction(instruction.toString().getBytes());

		// send instruction
		boolean success = ClientAdapter.booleanRequest(rawInstruction, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
		String name = DataBrowsingManager.getDisplayName(uid);

		// The local copy is removed only when the server succeeded. A missing local file leaves
		// the panel unchanged.
		if (success) {
			// delete local contact
			String filename = FileConstant.STATE_DIR + File.separator + "contacts" + File.separator + uid;
			File contact = new File(filename);

			if (contact.exists()) {
				if (!contact.delete()) {
					HOptionDialog.showMessageDialog("Garmeto - Remove Contact Error", "<html>Unable to remove local copy of <b>" + name + "</b> from your contact list.</html>");
				} else {
					// update UI
					if (contactPanel != null) {
						contactPanel.removeContact(uid, false);
					}
				}
			}
		} else {
			HOptionDialog.showMessageDialog("Garmeto - Remove Contact Error", "<html>Unable to remove <b>" + name + "</b> from your contact list.</html>");
		}

		return success;
	}

	/**
	 * Registers the panel that later operations refresh; passing null turns those refreshes off.
	 */
	public static void setContactPanel(MyContactsPanel contactPanel) {
		ContactsManager.contactPanel = contactPanel;
	}

	/**
	 * Shows a modal mail dialog and, unless it is cancelled, sends the subject and message to uid
	 * through the Mail send action.
	 */
	public static void sendEmail(String uid) {
		// create dialog
		HMailEntryDialog dialog = new HMailEntryDialog(uid);

		// set properties and display
		dialog.setLocationRelativeToParent();
		dialog.setSize(450, 450);
		dialog.setResizable(false);
		dialog.setModal(true);
		dialog.setVisible(true);

		// do not send any email if user has cancelled the operation
		if (dialog.isCancel()) {
			return;
		}

		// Subject and message must be non-null here, because getClass() is called on both when
		// building the tags.
		String message = dialog.getMessage();
		String subject = dialog.getSubject();

		// prepare instruction
		DOMTag instruction = new DOMTag("http://www.service.example", "send", "garmeto.server.instruction.Mail", false, 3, true);
		instruction.appendTag("uid", uid.getClass().getName(), uid);
		instruction.appendTag("subject", subject.getClass().getName(), subject);
		instruction.appendTag("message", message.getClass().getName(), message);

		ByteVector rawInstruction = new ByteVector(1);
		rawInstruction.setInstruction(instruction.toString().getBytes());

		// On success, the interactivity level for uid is raised. On failure, the user is told the
		// recipient may not list them as a contact.
		boolean success = ClientAdapter.booleanRequest(rawInstruction, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);

		if (!success) {
			String name = DataBrowsingManager.getDisplayName(uid);
			HOptionDialog.showMessageDialog("Garmeto - Send Email Error", "<html>Unable to send your email message to <b>" + name + "</b>." + "<br>He/She might not have you in his/her contact list.</html>");
		} else {
			// update interactivity level
			InteractivityManager.updateInteractivityLevel(uid);
		}
	}

	/**
	 * Upload contact.
	 * 
	 * @param uid
	 * @return Whether the upload succeeded
	 */
	public static boolean uploadContact(String uid, String message) {
		// prepare instruction
		DOMTag instruction = new DOMTag("http://www.service.example", "upload", "garmeto.server.instruction.AddressBook", false, 0, true);
		// Uploads the local contact file itself. Its bytes go into rawData through cacheFile, and
		// an addHint subtag carries a MetaFile with the file name, last-modified timestamp,
		// message and byte size.
		File contact = new File(FileConstant.CONTACTS_THEME_DIR + File.separator + uid);
		Timestamp timestamp = new Timestamp(contact.lastModified());

		if (message == null) {
			message = " ";
		}

		// prepare raw data
		ByteVector rawData = new ByteVector(2);
		CacheOperation coder = new CacheOperation();

		// If cacheFile reports failure, nothing is sent and the method returns false.
		if (coder.cacheFile(contact.getAbsolutePath(), rawData)) {
			DOMTag subtag = new DOMTag("http://www.service.example", "addHint", "garmeto.server.instruction.AddressBook", false, 1, true);
			MetaFile meta = new MetaFile(contact.getName(), timestamp.toString(), message, "" + contact.length());
			subtag.appendDocument(meta.getXML());
			instruction.appendDocument(subtag);
			// The instruction is serialized only after the subtag has been appended, so the
			// metadata is included in the bytes sent.
			rawData.setInstruction(instruction.toString().getBytes());

			return (ClientAdapter.booleanRequest(rawData, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT));
		}

		return false;
	}
}

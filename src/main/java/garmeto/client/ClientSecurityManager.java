package garmeto.client;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaUser;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HRegisterDialog;
import garmeto.client.widget.dialog.HRegistrationEditorDialog;
import garmeto.client.widget.dialog.HReportDialog;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.util.ByteVector;
import garmeto.util.DataIOHandler;
import garmeto.util.FileOperation;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;

import org.w3c.dom.Document;

// ************************************************************************
//
// Module/Class      : ClientSecurityManager.java
//
// ************************************************************************
/**
 * Client's security manager is responsible for account creation, removal,
 * verification of password, and server verifications.
 */

public class ClientSecurityManager {
	// **********************************************************************
	//
	// CONSTRUCTOR
	//
	// **********************************************************************

	/**
	 * Constructor.
	 */

	protected ClientSecurityManager() {
	}

	// **********************************************************************
	//
	// PRIVATE METHODS
	//
	// **********************************************************************

	/**
	 * Private method to check if the person logging in has changed.
	 */

	private static void checkUserChanged(String id) {
		String lastUser = HLoginPanel.getLastLoginUser();

		// if lastUser does not exists or its length is not greater or equal to
		// six then we should reset the file cache

		if ((lastUser == null) || (lastUser.length() < 6)) {
			FileOperation.clearCache();
			return;
		}

		// if lastUser does not equal to the current user then we should reset
		// the file cache

		if (id.compareTo(lastUser) != 0)
			FileOperation.clearCache();
	}

	// **********************************************************************
	//
	// PUBLIC METHODS
	//
	// **********************************************************************

	/**
	 * Create new account.
	 */

	public static boolean createNewAccount(HRegisterDialog dialog) {
		String password = dialog.getPassword(), id = dialog.getId();

		if ((id == null) || (id.length() < 6) || (password == null)
				|| (password.length() < 6)) {

			HOptionDialog.showMessageDialog("Garmeto - Warning",
					"Invalid user Id and/or password.");
			return false;
		}

		if (password.compareTo(dialog.getPasswordAgain()) != 0) {
			HOptionDialog.showMessageDialog("Garmeto - Warning",
					"Passwords does not match.");
			return false;
		}

		String answer = dialog.getAnswer(), question = dialog.getQuestion(), email = dialog
				.getEmail();
		if ((answer == null) || (answer.length() <= 0) || (question == null)
				|| (question.length() <= 0)) {

			HOptionDialog.showMessageDialog("Garmeto - Warning",
					"Invalid security question and/or answer.");
			return false;
		}

		// ok question is there so lets be a bit smart and save the question
		// to the local file

		saveQuestion(question);

		// ok so the parentTag will be Registrar tag

		DOMTag parentTag = new DOMTag("http://www.vendor.example", "Registrar");

		// ok we are instructing the registrar to create a new account (we also
		// want to return a boolean constant as the return type

		DOMTag instruct = new DOMTag("http://www.vendor.example",
				"createNewAccount", "garmeto.server.instruction.Registrar",
				false, 1, true);

		// ok now we need to figure out the friend, now if friend is not null we
		// will trim the name

		String tmpF = dialog.getFriend(), friend;

		if (tmpF != null) {
			tmpF = tmpF.trim();
			if (tmpF.length() > 0)
				friend = tmpF;
			else
				friend = id;
		} else
			friend = id;

		// ok we need to know if the person is requesting subscription of news

		MetaUser user = null;

		if (dialog.isSubscriber())
			user = new MetaUser(id, password, question, answer, "news", email,
					friend);
		else
			user = new MetaUser(id, password, question, answer, "default",
					email, friend);

		instruct.appendDocument(user.getXML());

		parentTag.appendDocument(instruct);

		ByteVector bv = new ByteVector(2);
		bv.setInstruction(parentTag.toString().getBytes());

		String result = ClientAdapter.instructionRequest(bv,
				ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);

		if ((result == null) || (result.length() <= 0))
			return false;

		Document doc = DOMTag.parse(result);
		if ((new Boolean(TagExtractor.extractTagValue(doc, "Boolean"))
				.booleanValue()))
			return true;

		HReportDialog.reportError(doc);
		return false;
	}

	/**
	 * Edit account.
	 */

	public static boolean editAccount(HRegistrationEditorDialog dialog) {
		String password = dialog.getPassword(), id = HLoginPanel.getUID();

		if ((id == null) || (id.length() < 6) || (password == null)
				|| (password.length() < 6)) {

			HOptionDialog.showMessageDialog("Garmeto - Warning",
					"Invalid user Id and/or password.");
			return false;
		}

		if (password.compareTo(dialog.getPasswordAgain()) != 0) {
			HOptionDialog.showMessageDialog("Garmeto - Warning",
					"Passwords does not match.");
			return false;
		}

		String answer = dialog.getAnswer(), question = dialog.getQuestion(), email = dialog
				.getEmail();

		if ((email == null) || (email.length() <= 0))
			email = "null";

		if ((answer == null) || (answer.length() <= 0) || (question == null)
				|| (question.length() <= 0)) {

			HOptionDialog.showMessageDialog("Garmeto - Warning",
					"Invalid security question and/or answer.");
			return false;
		}

		// ok question is there so lets be a bit smart and save the question
		// to the local file

		saveQuestion(question);

		// ok so the parentTag will be Registrar tag

		DOMTag parentTag = new DOMTag("http://www.vendor.example", "Registrar");

		// ok we are instructing the registrar to edit the account

		DOMTag instruct = new DOMTag("http://www.vendor.example", "editAccount",
				"garmeto.server.instruction.Registrar", false, 1, true);

		MetaUser user = new MetaUser(id, password, question, answer, email);

		instruct.appendDocument(user.getXML());

		parentTag.appendDocument(instruct);

		ByteVector bv = new ByteVector(2);
		bv.setInstruction(parentTag.toString().getBytes());

		String result = ClientAdapter.instructionRequest(bv,
				ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);

		if ((result == null) || (result.length() <= 0))
			return false;

		Document doc = DOMTag.parse(result);
		if ((new Boolean(TagExtractor.extractTagValue(doc, "Boolean"))
				.booleanValue()))
			return true;

		HReportDialog.reportError(doc);
		return false;
	}

	/**
	 * Remove an account.
	 */

	public static boolean removeAccount() {
		// ok the other party is urging us to remove our account

		DOMTag instruct = new DOMTag("http://www.vendor.example", "removeAccount",
				"garmeto.server.instruction.Registrar", false, 0, true);

		ByteVector bv = new ByteVector(1);
		bv.setInstruction(instruct.toString().getBytes());

		return (ClientAdapter.booleanRequest(bv,
				ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT));
	}

	/**
	 * Save question to the local state file. If the question file already
	 * exists it will be overwritten.
	 */

	public static void saveQuestion(String question) {
		if ((question == null) || (question.length() <= 0))
			return;

		File sdir = new File(FileConstant.STATE_DIR);
		if (!sdir.exists())
			sdir.mkdirs();

		File securityFile = new File(sdir.getAbsolutePath() + File.separator
				+ "question.state");

		try {
			if (!securityFile.exists()) {
				if (!securityFile.createNewFile()) {
					SystemLogger.printError(ClientSecurityManager.class
							.getName()
							+ ".saveQuestion(String)",
							"Unable to create the security question file, "
									+ securityFile.getAbsolutePath());
				}
			}

			DataIOHandler.write(securityFile, question.getBytes());
		} catch (Exception ex) {
			SystemLogger.printException(ex);
		}
	}

	/**
	 * Verify list of servers.
	 */

	public static boolean verifyServer() {
		String[] sList = ClientConstant.getServerList();

		for (int i = 0; i < sList.length; i++) {
			ClientConstant.DEFAULT_SERVER = sList[i];
			if (ClientAdapter.authenticate(ClientConstant.DEFAULT_SERVER,
					ServerConstant.DEFAULT_PORT)) {
				// the server has been authenticated

				return true;
			}

			try {
				Thread.yield();
				Thread.sleep(1500);
			} catch (Exception ex) {
			}
		}

		return false;
	}

	/**
	 * Verification has failed.
	 */

	public static void verificationFailed() {
		// now we need to know if we were actually able to connect, if not we
		// also want to inform the user in a more suitable manner

		if (ClientAdapter.isConnected(ClientConstant.DEFAULT_SERVER,
				ServerConstant.DEFAULT_PORT)) {
			ClientFrame
					.setStatusText("Server identity verification has failed");

			HOptionDialog
					.showMessageDialog(
							"Garmeto - Security Alert",
							"<html>The authenticity of the server that you are trying to connect to cannot be verified.<br>You may be encountering an attack known as man-in-the-middle (MITM). Login<br>will not proceed until the authenticity of the server that you are connecting to can<br>be verified as belonging to vendor.example.</html>");
		} else {
			ClientFrame.setStatusText("Uable to connect to server");
			HOptionDialog
					.showMessageDialog("Garmeto - Network Connection Problems",
							"<html>You were unable to connect to the server for various reasons.<br>Please check your network connection for possible problems.</html>");
		}
	}

	/**
	 * Verify password. If verification succeed we should remotely retrieve all
	 * the server states.
	 */

	public static SessionManager verifyPassword(char[] pw, String id,
			HLoginPanel loginPanel) {
		if ((id == null) || (id.length() < 6) || (pw == null)
				|| (pw.length < 6)) {

			ClientFrame.setStatusText("Invalid user name or password (min >= 6)");
			return (null);
		}

		// ok now that we have done the security checks, we should be safe. Lets
		// attempt to request a login

		DOMTag parentTag = new DOMTag("http://www.vendor.example", "Registrar");
		DOMTag instruct = new DOMTag("http://www.vendor.example", "login",
				"garmeto.server.instruction.Registrar", false, 1, true);

		MetaUser user = new MetaUser(id, new String(pw), "NA", "NA", "NA");

		instruct.appendDocument(user.getXML());

		parentTag.appendDocument(instruct);

		ByteVector bv = new ByteVector(2);
		bv.setInstruction(parentTag.toString().getBytes());

		String result = ClientAdapter.instructionRequest(bv,
				ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);

		if ((result != null) && (result.length() > 0)) {
			Document doc = DOMTag.parse(result);
			if ((new Boolean(TagExtractor.extractTagValue(doc, "Boolean"))
					.booleanValue())) {
				ClientFrame.setStatusText("You have login successfully");
				String sid = TagExtractor.extractTagValue(doc, "sId");

				if (sid.compareTo("Unknown") != 0) {
					// ok we need to also check if this verification was
					// successful and the person logging in has changed, if so
					// we will have to reset the file cache. If changed or the
					// last user cannot be determined for reasons like the
					// number of characters is less than 6, we will have
					// to clear the cache

					checkUserChanged(id);

					SessionManager sessionMgr = new SessionManager(sid,
							loginPanel, new String(pw));

					// if the local states are not restored then we will ask
					// this user to re-login.

					if (!sessionMgr.restoreServerStates()) {
						FileOperation
								.removeEntireDirectory(new File(
										FileConstant.HOME_DIR));

						ClientFrame.setStatusText("Offline");
						return (null);
					}

					// ok the server states have been restored so lets
					// check if this person has exceeded the allocated storage
					// resources

					if (RemoteDataManager.hasResourceExceeded()) {
						HOptionDialog
								.showMessageDialog(
										"Garmeto - Storage Resource Exceeded",
										"<html>You have exceeded your allocated storage resource limit.<br>You can either remove some files to free up more space or<br>purchase our premium membership to resolve this issue.<br>Until it is resolved, Garmeto will reject all requests that require<br>any additional server side storage.<html>");
					}

					// ok lets fire up the session manager

					sessionMgr.startSession();
					return (sessionMgr);
				} else
					ClientFrame
							.setStatusText("Error, unable to obtain a valid session Id");
			}

			HReportDialog.reportError(doc);
		}

		ClientFrame.setStatusText("Attempt to login has failed");
		return (null);
	}

	/**
	 * Verify security question.
	 */

	public static String verifySecurityQuestion(String id, String question,
			String answer) {
		if ((id == null) || (id.length() <= 0) || (answer == null)
				|| (answer.length() <= 0) || (question == null)
				|| (question.length() <= 0)) {
			ClientFrame
					.setStatusText("Invalid user Id and/or answer to security question.");
			return (null);
		}

		// ok we have the right details so lets do the job now

		DOMTag parentTag = new DOMTag("http://www.vendor.example", "Registrar");
		DOMTag instruct = new DOMTag("http://www.vendor.example",
				"retrievePassword", "garmeto.server.instruction.Registrar",
				false, 3, true);

		instruct.appendTag("id", id.getClass().getName(), id, false);
		instruct.appendTag("question", question.getClass().getName(), question,
				false);
		instruct.appendTag("answer", answer.getClass().getName(), answer, false);

		parentTag.appendDocument(instruct);

		ByteVector bv = new ByteVector(2);
		bv.setInstruction(parentTag.toString().getBytes());

		String result = ClientAdapter.instructionRequest(bv,
				ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);

		if ((result != null) && (result.length() > 0)) {
			Document doc = DOMTag.parse(result);
			if ((new Boolean(TagExtractor.extractTagValue(doc, "Boolean"))
					.booleanValue())) {
				ClientFrame.setStatusText("Password successfully retrieved");
				return (TagExtractor.extractTagValue(doc, "password"));
			}

			HReportDialog.reportError(doc);
		}

		ClientFrame.setStatusText("Attempt to retrieve password has failed");
		return (null);
	}
}

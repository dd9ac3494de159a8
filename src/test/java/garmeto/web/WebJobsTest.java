package garmeto.web;

import static org.junit.jupiter.api.Assertions.*;

import garmeto.arch.core.FileConstant;
import garmeto.arch.metadata.MetaProfile;
import garmeto.client.Suggester;
import garmeto.client.widget.HShoutBox;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HSuggestionPanel;
import garmeto.client.widget.panel.MyProfilePanel;
import garmeto.server.StandIn;
import garmeto.util.FileOperation;
import garmeto.web.stub.WebServer;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The suggestion jobs and the web half of the shout message and display picture
 * jobs (both published), against the web stand-in.
 */
class WebJobsTest {

	@TempDir
	static Path webHome;

	private JFrame frame;

	@BeforeAll
	static void startWeb() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("garmeto.web", "http://localhost:" + s.getLocalPort() + "/");
		}
		System.setProperty("garmeto.web.home", webHome.toString());
		WebServer.start();
	}

	@AfterAll
	static void stopWeb() {
		WebServer.stop();
		System.clearProperty("garmeto.web");
		System.clearProperty("garmeto.web.home");
	}

	@BeforeEach
	void signIn() throws Exception {
		// uId is static, hence the null target, so this sign-in holds for the whole JVM until
		// cleanup clears it.
		uid().set(null, "bob"); // as if bob had signed in
		new File(FileConstant.CACHE_DIR).mkdirs();
	}

	@AfterEach
	void cleanup() throws Exception {
		uid().set(null, null);
		Suggester.stop();
		if (frame != null) {
			frame.dispose();
		}
		// Deleting the banned themes matters because viewSaveBanAndRemoveASuggestion bans "jazz",
		// which would otherwise hide the jazz event from later tests.
		FileOperation.removeEntireDirectory(new File(FileConstant.SUGGEST_THEME_DIR));
		FileOperation.removeEntireDirectory(new File(FileConstant.BANNED_THEME_DIR));
		new File(FileConstant.STATE_DIR, "myprofile.xml").delete();
	}

	@Test
	void suggestionsListTheEventsThatMatchTheProfile() throws Exception {
		HSuggestionPanel panel = suggestionPanel("New Zealand", "Auckland/Auckland", "jazz movie");
		List<String> titles = suggest(panel, 2);
		// Sorted because the two searches may list their events in either order.
		assertEquals(List.of("Harbour Jazz Night", "Outdoor Movie Marathon"), titles.stream().sorted().toList());
	}

	@Test
	void theTimersSearchLeavesTheEventThreadFree() throws Exception {
		suggestionPanel("New Zealand", "Auckland/Auckland", "jazz movie");
		// The private static timer is read so that its listeners can be fired at once, as a tick
		// would fire them.
		Field field = Suggester.class.getDeclaredField("timer");
		field.setAccessible(true);
		Timer timer = (Timer)field.get(null);
		String web = System.getProperty("garmeto.web");
		// The socket is never accepted from here, so the search's connection waits in the backlog
		// and gets no answer.
		try (ServerSocket silent = new ServerSocket(0)) { // a web site that does not answer
			System.setProperty("garmeto.web", "http://localhost:" + silent.getLocalPort() + "/");
			long start = System.currentTimeMillis();
			SwingUtilities.invokeAndWait(() -> {
				for (ActionListener l : timer.getActionListeners()) {
					l.actionPerformed(null);
				}
			});
			// If the listeners ran the search on the event thread, invokeAndWait would block on
			// the silent socket well past the 5000 ms bound.
			assertTrue(System.currentTimeMillis() - start < 5000, "the event thread waited for the search");
			silent.setSoTimeout(5000);
			// accept throws SocketTimeoutException after 5 s, failing the test if no search ever
			// connected.
			silent.accept().close(); // the search was sent all the same
		} finally {
			System.setProperty("garmeto.web", web);
		}
	}

	@Test
	void noSuggestionWhenNoEventMatches() throws Exception {
		HSuggestionPanel panel = suggestionPanel("Iceland", "Reykjavik/Capital", "jazz movie");
		panel.actionPerformed(null); // "jazz": none
		Thread.sleep(1000);
		panel.actionPerformed(null); // "movie": none, then the hint that no suggestion can be made
		Thread.sleep(1000);
		closeHint();
		assertEquals(List.of(), titles(panel));
	}

	/**
	 * Closes the hint that no suggestion can be made, shown once a program.
	 */
	private static void closeHint() throws Exception {
		// String.valueOf turns a null label text into "null", so contains never fails on unlabeled
		// JLabels.
		Window hint = window(c -> c instanceof JLabel && String.valueOf(((JLabel)c).getText()).contains("no longer able"));
		if (hint != null) {
			SwingUtilities.invokeAndWait(() -> hint.setVisible(false));
		}
	}

	@Test
	void theDefaultKeywordsAreSearchedFromTheirFirstPage() throws Exception {
		HSuggestionPanel panel = suggestionPanel("New Zealand", "Auckland/Auckland", "chess");
		panel.actionPerformed(null); // "chess": none, then the default keywords
		Thread.sleep(1000);
		closeHint();
		// "chess" finds nothing, so the one suggestion counted here can only come from the default
		// keywords.
		assertEquals(1, suggest(panel, 1).size());
	}

	@Test
	void anEditedProfileIsSuggestedFrom() throws Exception {
		HSuggestionPanel panel = suggestionPanel("Iceland", "Reykjavik/Capital", "jazz");
		MyProfilePanel profile = new MyProfilePanel();
		SwingUtilities.invokeAndWait(() -> {
			profile.init();
			// editors in MetaProfile order: 7 country, 8 city/state
			List<JComponent> editors = new ArrayList<JComponent>();
			StandIn.collect(profile, editors);
			((JTextField)editors.get(7)).setText("New Zealand");
			((JTextField)editors.get(8)).setText("Auckland/Auckland");
		});
		profile.saveState(); // as the heartbeat does before it uploads the edit
		Thread.sleep(1500); // the new suggester reads the profile on its own thread
		// Once the saved profile moves to Auckland, the unchanged "jazz" interest matches the
		// harbour event.
		assertEquals(List.of("Harbour Jazz Night"), suggest(panel, 1));
	}

	@Test
	void viewSaveBanAndRemoveASuggestion() throws Exception {
		HSuggestionPanel panel = suggestionPanel("New Zealand", "Auckland/Auckland", "jazz movie");
		assertEquals(List.of("Harbour Jazz Night"), suggest(panel, 1));
		JTable table = table(panel);

		// view it (double click): its image is downloaded from the web site
		SwingUtilities.invokeLater(() -> {
			table.setRowSelectionInterval(0, 0);
			// Click count 2 at (5, 5) is a double click on the row just selected.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1));
		});
		// Polls until a showing window holds the "Save this event" button, which is the event's
		// dialog.
		Window dialog = waitFor(() -> window(c -> c instanceof AbstractButton && "Save this event".equals(((AbstractButton)c).getText())));
		File image = new File(FileConstant.SUGGEST_THEME_DIR + "images/akl1.png");
		// The image downloads asynchronously, so the bytes are compared only after the file is
		// non-empty.
		waitFor(() -> image.length() > 0 ? image : null);
		assertArrayEquals(Files.readAllBytes(new File("stubs/web/event.png").toPath()), Files.readAllBytes(image.toPath()));

		// save it, ban its keyword, close
		SwingUtilities.invokeAndWait(() -> {
			button(dialog, "Save this event").doClick();
			button(dialog, "Don't suggest these type of events anymore").doClick();
			dialog.setVisible(false);
		});
		// Column 2 is the status, which starts with "Saved" once the save has finished.
		waitFor(() -> status(table, 0).startsWith("Saved") ? "" : null);
		assertTrue(new File(FileConstant.BANNED_THEME_DIR, "jazz").exists());

		// suggest again: "jazz" is skipped, the first search is "movie"
		HSuggestionPanel.resuggest();
		Thread.sleep(1500);
		panel.actionPerformed(null);
		// Two rows are expected: the saved jazz row plus the new movie row, and the movie row is
		// asserted first.
		waitFor(() -> titles(panel).size() == 2 ? "" : null);
		assertEquals("Outdoor Movie Marathon", titles(panel).get(0));

		// remove the jazz night (popup menu -> Remove Suggestion)
		SwingUtilities.invokeAndWait(() -> {
			JTable t = table(panel);
			t.setRowSelectionInterval(1, 1);
			// A right-button press on row 1, which is now the jazz night, opens the row's popup
			// menu.
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON3));
		});
		SwingUtilities.invokeAndWait(() -> {
			Window w = SwingUtilities.getWindowAncestor(panel);
			button(w, "Remove Suggestion").doClick();
		});
		assertEquals(List.of("Outdoor Movie Marathon"), titles(panel));
	}

	@Test
	void shoutTextAndDisplayPictureReachTheWebSite() throws Exception {
		// Gallery path: cache/bob/gallery, removed with its bob folder in the finally block.
		File gallery = new File(FileConstant.CACHE_DIR + File.separator + "bob" + File.separator + "gallery");
		File myGallery = new File(FileConstant.STATE_DIR, "mygallery.xml");
		try {
			// a new shout message
			myGallery.getParentFile().mkdirs();
			// An empty mygallery.xml is created before the shout box is built.
			myGallery.createNewFile();
			HShoutBox shout = new HShoutBox();
			SwingUtilities.invokeAndWait(() -> {
				JTextField txt = StandIn.find(shout, JTextField.class, c -> true);
				txt.setText("Off to the jazz night");
				txt.postActionEvent();
			});
			File published = webHome.resolve("bob/web.state").toFile();
			waitFor(() -> published.length() > 0 ? "" : null);
			// The shout text must be the last line of the published state file.
			assertTrue(Files.readString(published.toPath()).endsWith("\nOff to the jazz night\n"));

			// a new display picture
			gallery.mkdirs();
			Files.copy(new File("stubs/web/event.png").toPath(), new File(gallery, "me.png").toPath());
			// what HServicePanel.updatePicture(picture, true) does once the picture is shown
			UploadManager.updateWebFile(new File(gallery, "me.png").getAbsolutePath());
			File picture = webHome.resolve("bob/me.png").toFile();
			waitFor(() -> picture.length() > 0 ? "" : null);
			assertArrayEquals(Files.readAllBytes(new File(gallery, "me.png").toPath()), Files.readAllBytes(picture.toPath()));
		} finally {
			myGallery.delete();
			new File(FileConstant.STATE_DIR + File.separator + "synchronize", "shout.xml").delete();
			new File(FileConstant.CACHE_DIR, "web.state").delete();
			FileOperation.removeEntireDirectory(gallery.getParentFile());
		}
	}

	/**
	 * HLoginPanel's private static uId, made accessible for reading and writing.
	 */
	private static Field uid() throws Exception {
		Field uid = HLoginPanel.class.getDeclaredField("uId");
		uid.setAccessible(true);
		return uid;
	}

	/**
	 * The Alerts panel of a user with this profile, in a window.
	 */
	private HSuggestionPanel suggestionPanel(String country, String cityState, String interest) throws Exception {
		MetaProfile profile = new MetaProfile();
		profile.setCountry(country);
		profile.setCityState(cityState);
		profile.setInterest(interest);
		// The other profile fields are set to empty strings.
		profile.setOccupation("");
		profile.setReligion("");
		profile.setZodiac("");
		File f = new File(FileConstant.STATE_DIR, "myprofile.xml");
		f.getParentFile().mkdirs();
		profile.save(f);

		// A one-element array lets the lambda hand the panel built on the event thread back to
		// this thread.
		HSuggestionPanel[] panel = new HSuggestionPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new HSuggestionPanel();
			panel[0].init();
			frame = new JFrame();
			frame.add(panel[0]);
			frame.setSize(400, 300);
			frame.setVisible(true);
		});
		Thread.sleep(1500); // the suggester reads the profile on its own thread
		return panel[0];
	}

	/**
	 * Autosuggestion, once at a time, until count suggestions are listed.
	 */
	private List<String> suggest(HSuggestionPanel panel, int count) throws Exception {
		// At most 10 rounds of about 700 ms, roughly 7 s; the returned list may be shorter than
		// count, and the caller's assertion then fails.
		for (int i = 0; i < 10 && titles(panel).size() < count; i++) {
			panel.actionPerformed(null);
			Thread.sleep(700);
			SwingUtilities.invokeAndWait(() -> {}); // its suggestion is added on the event thread
		}
		return titles(panel);
	}

	private static List<String> titles(HSuggestionPanel panel) {
		List<String> list = new ArrayList<String>();
		JTable table = table(panel);
		// A missing table yields an empty list, and column 1 holds the title.
		for (int i = 0; table != null && i < table.getRowCount(); i++) {
			list.add((String)table.getValueAt(i, 1));
		}
		return list;
	}

	private static String status(JTable table, int row) {
		return (String)table.getValueAt(row, 2);
	}

	private static JTable table(HSuggestionPanel panel) {
		return StandIn.find(panel, JTable.class, c -> true);
	}

	private static AbstractButton button(Window w, String text) {
		// JMenuItem extends AbstractButton, so this also finds popup menu items such as "Remove
		// Suggestion".
		return StandIn.find(w, AbstractButton.class, b -> text.equals(b.getText()));
	}

	private static Window window(Predicate<Component> p) {
		for (Window w : Window.getWindows()) {
			// Only showing windows count, so dialogs and hints already hidden are skipped.
			if (w.isShowing() && StandIn.find(w, Component.class, p) != null) {
				return w;
			}
		}
		return null;
	}

	/**
	 * Unlike Supplier, get may throw, so checks can read files directly.
	 */
	private interface Check<T> {
		T get() throws Exception;
	}

	private static <T> T waitFor(Check<T> check) throws Exception {
		// 50 tries 100 ms apart, about 5 s; any non-null value ends the wait and is returned.
		for (int i = 0; i < 50; i++) {
			T value = check.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		// fail throws, so the return below only satisfies the method's return type.
		fail("timed out");
		return null;
	}
}

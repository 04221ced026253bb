package mail.system;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Drives the program's windows as a user would: clicks buttons by their text, answers every modal
 * dialog (message boxes, file choosers, the reader chooser) and keeps what they said.
 */
public class SwingDriver {
	public static final List<String> messages = new CopyOnWriteArrayList<String>();
	/** What the next file chooser approves. */
	public static volatile File[] toChoose;
	/**
	 * Dialogs seen on an earlier pass. A dialog shown from another thread than the event thread
	 * hangs that thread if it is closed before its show has started to wait, so each one is
	 * answered one pass after it is first seen.
	 */
	private static final Set<Window> seen = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());

	static {
		Thread watcher = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						SwingUtilities.invokeAndWait(SwingDriver::answerDialogs);
						Thread.sleep(50);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
	}

	public static GreenMailRule smtpServer() {
		return new GreenMailRule(new ServerSetup(3525, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	}

	private static void answerDialogs() {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing() || !((JDialog) w).isModal() || seen.add(w))
				continue;
			JOptionPane pane = find(w, JOptionPane.class, null);
			JFileChooser chooser = find(w, JFileChooser.class, null);
			if (pane != null) {
				messages.add(String.valueOf(pane.getMessage()));
				pane.setValue(JOptionPane.OK_OPTION);
			} else if (chooser != null) {
				chooser.setSelectedFiles(toChoose);
				chooser.approveSelection();
			} else {
				messages.add(((JDialog) w).getTitle());
				find(w, AbstractButton.class, "Ok").doClick();
			}
		}
	}

	public static <T> T find(Container container, Class<T> type, String text) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)
					&& (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Clicks on the event thread; returns once the action, its dialogs answered, is over.
	 */
	public static void click(Container window, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(window, AbstractButton.class, text).doClick());
	}

	public static String lastMessage() {
		return messages.get(messages.size() - 1);
	}

	public static void waitFor(String message) throws InterruptedException {
		for (int i = 0; i < 600 && !messages.contains(message); i++)
			Thread.sleep(50);
	}

	public static Configuration openConfiguration() throws Exception {
		click(MainMail.getInstance(), "Configurer");
		for (Window w : Window.getWindows())
			if (w instanceof Configuration && w.isShowing())
				return (Configuration) w;
		return null;
	}

	public static JTextField field(Configuration configuration, String name) throws Exception {
		java.lang.reflect.Field field = Configuration.class.getDeclaredField(name);
		field.setAccessible(true);
		return (JTextField) field.get(configuration);
	}

	/**
	 * Fills the Configuration dialog for the test server, user jdupont, and leaves it open.
	 */
	public static Configuration configure(String password, String... ticked) throws Exception {
		Configuration configuration = openConfiguration();
		SwingUtilities.invokeAndWait(() -> {
			try {
				field(configuration, "txtSmtp").setText("127.0.0.1:3525");
				field(configuration, "txtEmetteur").setText("jdupont@transport.example");
				field(configuration, "txtNomUser").setText("jdupont");
				field(configuration, "txtMdp").setText(password);
				field(configuration, "txtSociete").setText("Transports Dupont");
				find(configuration, AbstractButton.class, "Authentification requise").setSelected(true);
				for (String box : ticked)
					find(configuration, AbstractButton.class, box).setSelected(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return configuration;
	}

	/**
	 * A fresh application folder, no message kept, no Configuration dialog left open.
	 */
	public static File reset(File userDir, GreenMailRule server) throws Exception {
		MainMail.userDir = userDir.getPath();
		MainMail.debug = true;
		server.setUser("jdupont@transport.example", "jdupont", "secret");
		for (Window w : Window.getWindows())
			if (w instanceof Configuration)
				SwingUtilities.invokeAndWait(w::dispose);
		messages.clear();
		return userDir;
	}
}

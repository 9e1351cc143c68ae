package main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the real window that Main.main opens. Needs a display (xvfb-run) and ALSA_CONFIG_PATH at stubs/asound.conf. */
class MainTest {
	@TempDir File dir;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout;
	JFrame window;

	@BeforeEach
	void start() throws Exception {
		Main.SelectedFile = Main.SelectedFolder = null;
		stdout = System.out;
		System.setOut(new PrintStream(out, true));
		Main.main(new String[0]);
		window = frame();
	}

	@AfterEach
	void stop() throws Exception {
		System.setOut(stdout);
		SwingUtilities.invokeAndWait(window::dispose);
	}

	@Test
	void startShowsTheUndecoratedWindowAndItsButtons() {
		assertTrue(window.isUndecorated());
		assertEquals(new Dimension(400, 400), window.getSize());
		for (String name : new String[] {"X", "Choose Image", "Choose Folder", "Use Image"})
			assertTrue(find(window, JButton.class, name).isShowing(), name);
		assertEquals(Color.BLUE, find(window, JButton.class, "X").getParent().getBackground());
	}

	@Test
	void chooseImageKeepsTheApprovedFileAndPrintsCanceled() throws Exception {
		File image = new File(dir, "red.png");
		choose("Choose Image", image);
		assertEquals(image, Main.SelectedFile);
		assertEquals("red.png", out.toString());
		choose("Choose Image", null);
		assertEquals(image, Main.SelectedFile);
		assertEquals("red.pngCanceled", out.toString());
	}

	@Test
	void chooseFolderKeepsTheApprovedFolderAndPrintsCanceled() throws Exception {
		choose("Choose Folder", dir);
		assertEquals(dir, Main.SelectedFolder);
		assertEquals(dir.getName(), out.toString());
		choose("Choose Folder", null);
		assertEquals(dir, Main.SelectedFolder);
		assertEquals(dir.getName() + "Canceled", out.toString());
	}

	@Test
	void draggingTheBlueBarMovesTheWindow() {
		Component bar = find(window, JButton.class, "X").getParent();
		bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, 30, 10, 1, false, MouseEvent.BUTTON1));
		bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, 0, 0, 0, 500, 300, 1, false, MouseEvent.BUTTON1));
		assertEquals(new Point(470, 290), window.getLocation());
	}

	@Test
	void exitEndsTheProgram() throws Exception {
		Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), MainTest.class.getName()).inheritIO().start();
		assertTrue(program.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
	}

	/** The program of exitEndsTheProgram: starts Main and clicks "X". */
	public static void main(String[] args) throws Exception {
		Main.main(args);
		find(frame(), JButton.class, "X").doClick();
		System.exit(1);
	}

	static JFrame frame() {
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().equals("Draggable Window"))
				return (JFrame) f;
		throw new AssertionError("no window");
	}

	/** The first component of the type inside c, with that text when one is given. */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			T found = k instanceof Container ? find((Container) k, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Clicks the button on the event thread, as a user does. */
	void click(String button) {
		SwingUtilities.invokeLater(find(window, JButton.class, button)::doClick);
	}

	/** Clicks a chooser button, then approves the file in the dialog it opens, or cancels it when file is null. */
	void choose(String button, File file) throws Exception {
		click(button);
		JFileChooser chooser = null;
		for (int t = 0; t < 100 && chooser == null; t++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					chooser = find((JDialog) w, JFileChooser.class, null);
		}
		JFileChooser shown = chooser;
		SwingUtilities.invokeAndWait(() -> {
			if (file == null)
				shown.cancelSelection();
			else {
				shown.setSelectedFile(file);
				shown.approveSelection();
			}
		});
		SwingUtilities.invokeAndWait(() -> {});
	}
}

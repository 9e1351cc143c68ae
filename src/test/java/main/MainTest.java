/*
 * Tests the program's real window, which Main.main opens before each test and which is disposed
 * after it, while standard output goes into a buffer that also records whether anything was
 * written from the event thread. Tests reach buttons by their text through find, click them on the
 * event thread, and answer file choosers by polling for a showing dialog. Main keeps its choices
 * and clip in static fields, so each test resets or closes them. The audio test writes silent WAV
 * files of growing length and single-colour PNGs, then reads Main.clip to tell which sample was
 * loaded.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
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
	/**
	 * Matches the separator println adds, so the expected output holds on any platform.
	 */
	static final String NL = System.lineSeparator();
	@TempDir File dir;
	boolean printedOnEventThread;
	final ByteArrayOutputStream out = new ByteArrayOutputStream() {
		@Override
		public synchronized void write(byte[] b, int off, int len) {
			// Uses |= so that a single write from the event thread keeps the flag true for the
			// rest of the test.
			printedOnEventThread |= SwingUtilities.isEventDispatchThread();
			super.write(b, off, len);
		}
	};
	PrintStream stdout;
	JFrame window;

	@BeforeEach
	void start() throws Exception {
		// The static choices would otherwise carry over from an earlier test in the same JVM.
		Main.SelectedFile = Main.SelectedFolder = null;
		stdout = System.out;
		System.setOut(new PrintStream(out, true));
		Main.main(new String[0]);
		window = frame();
	}

	@AfterEach
	void stop() throws Exception {
		System.setOut(stdout);
		// Closing the clip stops a looping sample from playing on into the next test.
		if (Main.clip != null)
			Main.clip.close();
		// Waiting for dispose means the next test's frame() cannot find this window still showing.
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
		// The expected text has no separator, so a later "Canceled" is appended directly after the
		// name.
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
	void useImagePlaysTheSampleOfTheWinningColourInALoop() throws Exception {
		String[] samples = {"Sample.wav", "Sample1.wav", "Sample2.wav", "Sample3.wav"};
		int[][] colours = {{200, 90, 80}, {40, 200, 60}, {30, 60, 200}, {200, 110, 80}};
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		for (int i = 0; i < 4; i++)
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[2000 * (i + 1)]), format, 1000 * (i + 1)),
					AudioFileFormat.Type.WAVE, new File(dir, samples[i]));
		Main.SelectedFolder = dir;
		for (int i = 0; i < 4; i++) {
			int[] c = colours[i];
			Main.SelectedFile = image(c);
			Clip last = Main.clip;
			out.reset();
			click("Use Image");
			// Polls for up to 100 × 50 ms, which is 5 s, until a new clip exists and is running.
			for (int t = 0; t < 100 && (Main.clip == last || !Main.clip.isRunning()); t++)
				Thread.sleep(50);
			Thread.sleep(1000); // on the null output a clip played once stops within about half a second
			assertTrue(Main.clip.isRunning(), samples[i]);
			assertEquals(1000 * (i + 1), Main.clip.getFrameLength(), samples[i]);
			Main.clip.close();
			// Each run prints the three colour values, then the sample path, e.g. "30 60 200"
			// followed by the path of Sample2.wav.
			assertEquals(c[0] + " " + c[1] + " " + c[2] + new File(dir, samples[i]).getPath() + NL, out.toString());
		}
		assertFalse(printedOnEventThread, "a sample that loops on the event thread freezes the window");
	}

	@Test
	void useImageWaitsForBothChoicesAndReportsWhatItCannotPlay() throws Exception {
		Clip last = Main.clip;
		Main.SelectedFile = image(200, 90, 80);
		Main.Program();
		Main.SelectedFile = null;
		Main.SelectedFolder = dir;
		Main.Program();
		// With only one of the two choices made, nothing is printed and no clip is created.
		assertEquals("", out.toString());
		assertSame(last, Main.clip);

		Main.SelectedFile = new File(dir, "notes.txt");
		Files.write(Main.SelectedFile.toPath(), "not an image".getBytes());
		Main.Program();
		assertEquals("Error with playing sound." + NL, out.toString());

		out.reset();
		Main.SelectedFile = image(200, 90, 80);
		Main.Program();
		// This test's folder holds no Sample.wav, so the path is printed and loading it then
		// fails.
		assertEquals("200 90 80" + new File(dir, "Sample.wav").getPath() + NL + "Error with playing sound." + NL, out.toString());
	}

	@Test
	void draggingTheBlueBarMovesTheWindow() {
		Component bar = find(window, JButton.class, "X").getParent();
		// Press at (30,10) and drag to screen point (500,300); the window moves to 500−30 = 470
		// and 300−10 = 290.
		bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, 30, 10, 1, false, MouseEvent.BUTTON1));
		bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, 0, 0, 0, 500, 300, 1, false, MouseEvent.BUTTON1));
		assertEquals(new Point(470, 290), window.getLocation());
	}

	@Test
	void exitEndsTheProgram() throws Exception {
		// Runs MainTest.main in a child JVM with the same class path, so System.exit cannot end
		// the test JVM.
		Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), MainTest.class.getName()).inheritIO().start();
		assertTrue(program.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
	}

	/** The program of exitEndsTheProgram: starts Main and clicks "X". */
	public static void main(String[] args) throws Exception {
		Main.main(args);
		find(frame(), JButton.class, "X").doClick();
		// Reached only if clicking X did not end the process, and exit value 1 then fails the
		// test.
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
			// The cast to AbstractButton runs only when text is given, so text must be non-null
			// only for button types.
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			// Searches depth-first, so the first match in component order wins.
			T found = k instanceof Container ? find((Container) k, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Clicks the button on the event thread, as a user does. */
	void click(String button) {
		// invokeLater keeps the test thread free while a modal chooser blocks the event thread.
		SwingUtilities.invokeLater(find(window, JButton.class, button)::doClick);
	}

	/** Clicks a chooser button, then approves the file in the dialog it opens, or cancels it when file is null. */
	void choose(String button, File file) throws Exception {
		click(button);
		JFileChooser chooser = null;
		// Polls for up to 5 s for a showing JDialog that contains a JFileChooser.
		for (int t = 0; t < 100 && chooser == null; t++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					chooser = find((JDialog) w, JFileChooser.class, null);
		}
		JFileChooser shown = chooser;
		// The chooser is driven on the event thread, where the modal dialog's loop runs.
		SwingUtilities.invokeAndWait(() -> {
			if (file == null)
				shown.cancelSelection();
			else {
				shown.setSelectedFile(file);
				shown.approveSelection();
			}
		});
		// Waiting for an empty task lets the click task that opened the dialog return, so Main's
		// printing and storing are done before the test asserts.
		SwingUtilities.invokeAndWait(() -> {});
	}

	File image(int... rgb) throws IOException {
		// A 4×3 image of one colour, saved under a name built from its RGB values so each colour
		// gets its own file.
		BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(rgb[0], rgb[1], rgb[2]));
		g.fillRect(0, 0, 4, 3);
		File f = new File(dir, rgb[0] + "-" + rgb[1] + "-" + rgb[2] + ".png");
		ImageIO.write(img, "png", f);
		return f;
	}
}

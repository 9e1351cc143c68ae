/*
 * Builds an undecorated Swing window in which the user picks an image file and a folder, then
 * presses "Use Image" to loop one of four WAV samples from that folder. The sample is chosen by
 * whichever colour channel dominates the image's per-pixel average. Static fields carry the chosen
 * file and folder from the chooser callbacks to Program, which runs on its own thread. The drag
 * offset is shared between the top panel's press and drag listeners.
 */
package main;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class Main {
	/**
	 * The clip currently looping; Program closes it before replacing it, so only one sample plays
	 * at a time.
	 */
	static Clip clip;
	static AudioInputStream audioInputStream;
	/**
	 * Press point relative to the top panel, set on press and cleared on release.
	 */
	static Point compCoords;
	/**
	 * Both selections stay null until a dialog is approved, and Program does nothing while either
	 * is null.
	 */
	static File SelectedFolder;
	static File SelectedFile;

	public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        final JFrame window = new JFrame("Draggable Window");
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JPanel middlePanel = new JPanel();
        JPanel bottomPanel = new JPanel();
        JButton exit = new JButton("X");
        JButton selectImage = new JButton("Choose Image");
        JButton selectFolder = new JButton("Choose Folder");
        JButton Run = new JButton("Use Image");
        final JFileChooser FileChooser = new JFileChooser();
        final JFileChooser FolderChooser = new JFileChooser();
        FolderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);


        topPanel.setBackground(Color.BLUE);  
        middlePanel.setBackground(Color.ORANGE);
        bottomPanel.setBackground(Color.ORANGE);
		selectImage.addActionListener(new ActionListener () {				
			public void actionPerformed(ActionEvent e) { 
			    // The dialog is modal; on cancel the earlier selection is kept unchanged.
			    int returnVal = FileChooser.showOpenDialog(bottomPanel);

			    if (returnVal == JFileChooser.APPROVE_OPTION) {
			    	SelectedFile = FileChooser.getSelectedFile();
			    	System.out.print(SelectedFile.getName());
			    }
			    else
			    	System.out.print("Canceled");
			}
		});
		selectFolder.addActionListener(new ActionListener () {				
			public void actionPerformed(ActionEvent e) { 
			    int returnVal = FolderChooser.showOpenDialog(bottomPanel);

			    if (returnVal == JFileChooser.APPROVE_OPTION) {
			    	SelectedFolder = FolderChooser.getSelectedFile();
			    	System.out.print(SelectedFolder.getName());
			    }
			    else
			    	System.out.print("Canceled");
			}
		});
		Run.addActionListener(new ActionListener () {				
			public void actionPerformed(ActionEvent e) { 
			     // Off the event thread, so the window keeps responding while the sample loops.
			     new Thread(new Runnable() { public void run() { Program(); } }).start();
			}
		});
        exit.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e){
                System.exit(0);
            }
        });

        // The undecorated window is dragged by its top panel
        compCoords = null;
        topPanel.addMouseListener( new MouseListener() {
            public void mouseReleased(MouseEvent e) { compCoords = null; }
            public void mousePressed(MouseEvent e) { compCoords = e.getPoint(); }
            public void mouseExited(MouseEvent e) {}
            public void mouseEntered(MouseEvent e) {}
            public void mouseClicked(MouseEvent e) {}
        });
        topPanel.addMouseMotionListener(new MouseMotionListener() {
            public void mouseMoved(MouseEvent e) {}
            public void mouseDragged(MouseEvent e) {
                Point currCoords = e.getLocationOnScreen();
                // Subtracting the press offset keeps the grabbed point under the cursor: pressed
                // at (30,10), mouse at screen (500,300), window moves to (470,290).
                window.setLocation(currCoords.x - compCoords.x, currCoords.y - compCoords.y);
            }
        });
        
        topPanel.add(exit);
        middlePanel.add("West", selectImage);
        middlePanel.add("East", selectFolder);
        bottomPanel.add(Run);
        // The frame's content pane uses BorderLayout by default, so these strings pick the region.
        window.add("North", topPanel);
        window.add("Center", middlePanel);
        window.add("South", bottomPanel);
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.setSize(400, 400);
        window.setLocationRelativeTo(null);
        // This must run before the frame becomes displayable, so it precedes setVisible; with no
        // title bar, the X button and panel drag stand in for it.
        window.setUndecorated(true);
        window.setVisible(true);
	}
	
	/**
	 * Blocks its caller until the clip stops running, which is why Run calls it on a new thread.
	 */
	public static void Program(){
		try{
			if(SelectedFile!=null&&SelectedFolder!=null){
				BufferedImage img = ImageIO.read(SelectedFile);
				long averageR = 0;
				long averageG = 0;
				long averageB = 0;
				// Sums are long because 255 times a large pixel count can exceed int range.
				for(int x = 0; x < img.getWidth();x++){
					for(int y = 0; y < img.getHeight(); y++){
						Color pixel = new Color(img.getRGB(x,y));
						averageR+=pixel.getRed();
						averageG+=pixel.getGreen();
						averageB+=pixel.getBlue();
					}
				}
				// The cast makes width*height a long multiply; integer division truncates, e.g.
				// red values 255,255,0,0 over a 2x2 image give 510/4 = 127.
				averageR=averageR/((long)img.getWidth()*img.getHeight());
				averageG=averageG/((long)img.getWidth()*img.getHeight());
				averageB=averageB/((long)img.getWidth()*img.getHeight());
					System.out.print(averageR+" "+averageG+" "+averageB);
					// Pick a sample by the dominant colour channel
					String song = "";
					// A channel wins only if it is more than double each other channel:
					// R=200,G=90,B=50 picks Sample.wav, but R=200,G=100 fails since 200>200 is
					// false and, with no other winner, falls to Sample3.wav.
					if(averageR>averageG*2&&averageR>averageB*2)
						song = File.separator+"Sample.wav";
					else if(averageG>averageR*2&&averageG>averageB*2)
						song = File.separator+"Sample1.wav";
					else if(averageB>averageR*2&&averageB>averageG*2)
						song = File.separator+"Sample2.wav";
					else
						song = File.separator+"Sample3.wav";
					System.out.println(SelectedFolder.getPath()+song);
					// Joins the folder path and the sample name, which carries its own leading
					// separator.
					audioInputStream = AudioSystem.getAudioInputStream(new File(SelectedFolder.getPath()+song).getAbsoluteFile());
					if(clip!=null)
						clip.close();
					clip = AudioSystem.getClip();
					// The finally closes the stream whether open succeeds or throws.
					try{ clip.open(audioInputStream); }finally{ audioInputStream.close(); }
					clip.loop(Clip.LOOP_CONTINUOUSLY);
					clip.start();
					// Polls every 100 ms, keeping this thread alive while the loop plays.
					while(clip.isRunning()){
						Thread.sleep(100);
					}
			}
		}catch(Exception ex){
			// Any failure, such as a missing sample or unsupported audio format, ends here and
			// playback is not started.
			System.out.println("Error with playing sound.");
    		ex.printStackTrace();
		}
	}
}

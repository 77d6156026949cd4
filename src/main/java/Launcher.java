/*
 * Keeps a client jar in a cache folder under the user's home directory up to date, then starts it
 * in a separate Java process, while a small undecorated Swing window shows status and progress.
 * main stores the command-line arguments, resolves the java executable and builds the window on
 * the event thread. The constructor then starts a background thread that compares the version
 * number saved in the cache with one read over HTTP, downloads the jar when it is older or
 * missing, and launches it. That thread changes the label and bar only through setStatus and
 * setProgress, which queue the change onto the event thread.
 */
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class Launcher extends JFrame {
	private static final long serialVersionUID = -4796392158436621989L;
	/**
	 * Ends with a separator so file names can be appended directly, as getCurrentVersion,
	 * downloadClient and CLIENT_PATH do.
	 */
	private static final String CACHE_DIRECTORY = System.getProperty("user.home") + File.separator + "RuneRealm"
			+ File.separator;
	private static final String CLIENT_PATH = CACHE_DIRECTORY + "RuneRealm.jar";
	private static final String JAR_URL = "http://downloads.example/download/RuneRealm.jar";
	private static final String VERSION_URL = "http://downloads.example/download/client.version";
	private static final BufferedImage ICON = loadImageResource("icon.png");
	private static final ImageIcon RUNEREALM = new ImageIcon(loadImageResource("runerealm.png"));
	private static final Color LIGHT_BLUE = new Color(0x1494CC);
	private static final Color DARK_BLUE = new Color(0x141928);
	private static final Color BACKGROUND = new Color(0x222222);
	/**
	 * The label and the bar below are changed from the worker thread only through
	 * EventQueue.invokeLater.
	 */
	private final JLabel status = new JLabel("Preparing", JLabel.CENTER);
	private final JPanel progressFront = new JPanel();
	private static String[] launchArgs = new String[0];
	/**
	 * Bare "java" relies on a PATH lookup; main replaces it with the resolved executable before
	 * the window is built.
	 */
	private static String javaPath = "java";

	/**
	 * Launch the application.
	 */
	public static void main(final String[] args) {
		launchArgs = args;
		javaPath = Launcher.getJavaRuntime();
		// Set before the worker thread opens any connection, so the version check and download
		// both use it.
		System.setProperty("java.net.preferIPv4Stack", "true");

		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					new Launcher();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Loads an image resource
	 *
	 * @param path
	 * @return BufferedImage
	 */
	private static BufferedImage loadImageResource(final String path) {
		try {
			return ImageIO.read(Launcher.class.getClassLoader().getResourceAsStream(path));
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gets the cache directory and creates one if it doesn't exist
	 * 
	 * @return cacheDirectory
	 */
	private static String findcachedir() {
		final File cacheDirectory = new File(CACHE_DIRECTORY);

		if (!cacheDirectory.exists()) {
			cacheDirectory.mkdir();
		}

		return CACHE_DIRECTORY;
	}

	/**
	 * Gets the java executable for the system
	 * 
	 * @return javaPath
	 */
	private static String getJavaRuntime() {
		final String os = System.getProperty("os.name");
		// Builds java.home/bin/java, adding ".exe" when the OS name starts with "windows" in any
		// case, so the child process runs on the same runtime as the launcher.
		final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ (os != null && os.toLowerCase(Locale.ENGLISH).startsWith("windows") ? "java.exe" : "java");
		// Falls back to the PATH lookup when that file is not a regular file.
		if (!new File(java).isFile()) {
			return "java";
		}
		return java;
	}

	/**
	 * Create the application.
	 */
	public Launcher() {
		this.setTitle("RuneRealm Launcher - Please wait");
		this.setIconImage(ICON);
		this.setUndecorated(true);
		this.setResizable(false);
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		// The width of 200 matches the bar scale: setProgress doubles the percentage, so 100 fills
		// all 200 pixels.
		this.setBounds(100, 100, 200, 275);
		this.setLocationRelativeTo(null);
		final JPanel contentPane = new JPanel();
		contentPane.setBackground(BACKGROUND);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(null);
		this.setContentPane(contentPane);
		final JLabel logo = new JLabel(RUNEREALM, JLabel.CENTER);
		logo.setBounds(40, 15, 120, 170);
		contentPane.add(logo);
		this.status.setForeground(Color.LIGHT_GRAY);
		this.status.setBounds(0, 200, 200, 20);
		contentPane.add(this.status);
		this.progressFront.setBackground(LIGHT_BLUE);
		this.progressFront.setBorder(null);
		this.progressFront.setLayout(null);
		// Starts at zero width. It is added before progressBack so that, with the null layout, it
		// is painted on top of the dark background bar.
		this.progressFront.setBounds(0, 230, 0, 17);
		contentPane.add(this.progressFront);
		final JPanel progressBack = new JPanel();
		progressBack.setBackground(DARK_BLUE);
		progressBack.setBorder(null);
		progressBack.setLayout(null);
		progressBack.setBounds(0, 230, 200, 17);
		contentPane.add(progressBack);

		this.setVisible(true);

		// The check and download run off the event thread so the window keeps repainting while the
		// network is busy.
		new Thread(() -> {
			this.sleep(100);
			this.checkVersionsClient();
		}).start();
	}

	/**
	 * Set the status message at the bottom
	 *
	 * @param message
	 */
	private void setStatus(final String message) {
		EventQueue.invokeLater(() -> this.status.setText(message));
	}

	/**
	 * Sets the progress bar percentage
	 *
	 * @param progress
	 */
	private void setProgress(final int progress) {
		// For example, progress 45 gives a bar 90 pixels wide.
		EventQueue.invokeLater(() -> this.progressFront.setBounds(0, 230, 2 * progress, 17));
	}

	/**
	 * Sleep alias
	 *
	 * @param sleep
	 */
	private void sleep(final int sleep) {
		try {
			Thread.sleep(sleep);
		} catch (final InterruptedException e) { }
	}

	/**
	 * Shows a failure message in the status label
	 *
	 * @param error
	 */
	private void handleException(final String error) {
		this.setStatus("FAILED: " + error);
	}

	/**
	 * Gets the current version from clientversion.dat in the cache directory
	 * 
	 * @return int version
	 */
	private static int getCurrentVersion() {
		// A missing, empty or non-numeric version file leaves 0, so any positive newest version
		// starts a download.
		int version = 0;
		final File file = new File(findcachedir() + "clientversion.dat");
		try (final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			version = Integer.parseInt(br.readLine());
		} catch (final Exception e) {
		}
		return version;
	}

	/**
	 * Gets the newest version from VERSION_URL
	 * 
	 * @return int version
	 */
	public static int getNewestVersion() {
		try (final BufferedReader br = new BufferedReader(new InputStreamReader(new URL(VERSION_URL).openStream()))) {
			return Integer.parseInt(br.readLine());
		} catch (final Exception e) {
			// With a stored version of 0 or more, -1 makes the comparison in checkVersionsClient
			// false, so an unreachable server leads only to the missing-jar check.
			return -1;
		}
	}

	/**
	 * Checks the version of the client
	 */
	public void checkVersionsClient() {
		System.out.println("Checking client versions");
		this.setStatus("Checking versions");
		this.setProgress(10);
		this.sleep(100);
		final int current = getCurrentVersion();
		final int newest = getNewestVersion();
		boolean launch = true;
		// A download starts either when the stored version is older or when the jar file is
		// absent, even if the versions match.
		if (current < newest) {
			System.out.println("[CLIENT OUT OF DATE] Current version: " + current + ", latest: " + newest);
			this.setStatus("Client out of date, updating..");
			this.setProgress(20);
			launch = this.downloadClient(String.valueOf(newest));
		} else {
			final File client = new File(CLIENT_PATH);
			if (!client.exists()) {
				System.out.println("[CLIENT JAR NOT FOUND] Current version: " + current + ", latest: " + newest);
				this.setStatus("Client not found, downloading..");
				this.setProgress(20);
				launch = this.downloadClient(String.valueOf(newest));
			}
		}
		// A failed download returns false, so nothing launches and the FAILED message stays in the
		// window.
		if (launch) {
			this.setStatus("Client up-to-date, launching..");
			this.setProgress(100);
			this.sleep(300);
			this.launchClient();
		}
	}

	/**
	 * Downloads the client and writes the version file
	 * 
	 * @param latest
	 * @return true if success
	 */
	private boolean downloadClient(final String latest) {
		System.out.println("Dowloading client: " + latest);
		final File clientFile = new File(CLIENT_PATH);
		final URLConnection conn;
		try (final OutputStream out = new FileOutputStream(clientFile);
				final InputStream in = (conn = new URL(JAR_URL).openConnection()).getInputStream()) {
			int len;
			int perc;
			long curr = 0;
			// getContentLength gives -1 when the size is unknown, and the percentage then stays 0.
			// For example, 512 of 2048 KB gives 25.
			final long max = conn.getContentLength();
			final byte[] buffer = new byte[1024];
			while ((len = in.read(buffer, 0, buffer.length)) > -1) {
				out.write(buffer, 0, len);
				curr += len;
				perc = max > 0 ? (int) (curr * 100L / max) : 0;
				this.setStatus("Updating client - " + perc + "%");
				this.setProgress(perc);
			}
			out.flush();
			out.close();
			in.close();
			
			// The version file is written only after the whole jar has been copied, so an
			// interrupted download never records the new number.
			final File versionFile = new File(findcachedir() + "clientversion.dat");
			try (FileWriter writer = new FileWriter(versionFile)) {
			    writer.write(latest);
			}
			
			this.sleep(100);
			return true;
		} catch (final Exception e) {
			this.handleException(e.getLocalizedMessage());
			// Deleting the partial jar makes the next run see it as missing and download again.
			clientFile.delete();
			return false;
		}
	}

	/**
	 * Launches the Client and terminates the launcher
	 */
	private void launchClient() {
		System.out.println("Launching JAVA: " + javaPath);
		final int argsLength = launchArgs == null ? 0 : launchArgs.length;
		// The first five entries are fixed; the launcher's own arguments follow them in their
		// original order.
		final String[] cmd = new String[5 + argsLength];
		cmd[0] = javaPath;
		cmd[1] = "-jar";
		cmd[2] = CLIENT_PATH;
		cmd[3] = "launcher";
		cmd[4] = "noframe";
		for (int i = 0; i < argsLength; i++) {
			cmd[5 + i] = launchArgs[i];
		}
		final ProcessBuilder pb = new ProcessBuilder(cmd);
		// The client runs with the cache folder as its working directory.
		pb.directory(new File(findcachedir()));
		try {
			pb.start();
			// The launcher exits only after the process has started; on IOException the window
			// stays open showing the error.
			System.exit(0);
		} catch (final IOException e) {
			e.printStackTrace();
			this.handleException(e.getLocalizedMessage());
		}
	}
}

/*
 * Tests the launcher end to end against a local HTTP server and a small client jar. The one-time
 * setup starts the server on a free port and points the HTTP proxy properties at it. It reads the
 * launcher's private URL and path constants by reflection to find which files under the site
 * folder will be served, and packs the compiled Client class into the served jar. Each test
 * publishes a version and jar, may seed a cache folder, then runs the launcher and checks the
 * cache files and the launched.txt the client writes. The static fields are set once and shared by
 * all tests, and each test calls publish first because it overwrites the served files.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the real launcher against the stand-in download server, and the
 * stand-in client as the jar it downloads and starts.
 */
class LauncherTest {
	@TempDir
	static Path site;
	@TempDir
	static Path failedHome;
	private static String port;
	private static String cacheFolder;
	private static String jarName;
	private static Path served;
	private static Path servedVersion;
	private static byte[] clientJar;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed right away so the server
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = String.valueOf(socket.getLocalPort());
		}
		DownloadServer.main(new String[] { port, site.toString() });
		// the launcher fixes its cache folder from user.home when its class loads; the proxy reaches the stand-in
		System.setProperty("user.home", failedHome.toString());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		// The first reflective read initializes Launcher, so it must come after user.home is set;
		// only the last name element is kept, so it can be resolved under each test's own home.
		cacheFolder = new File(constant("CACHE_DIRECTORY")).getName();
		jarName = new File(constant("CLIENT_PATH")).getName();
		// Dropping the leading slash mirrors how the server maps a request path onto the site
		// folder; for example, a path of /a/b.jar gives site/a/b.jar.
		served = site.resolve(new URL(constant("JAR_URL")).getPath().substring(1));
		servedVersion = site.resolve(new URL(constant("VERSION_URL")).getPath().substring(1));
		Files.createDirectories(served.getParent());
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Client");
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(served), manifest)) {
			jar.putNextEntry(new JarEntry("Client.class"));
			// The bytes come from the compiled test classes, and the manifest names Client as the
			// entry point.
			jar.write(Files.readAllBytes(Paths.get("target", "test-classes", "Client.class")));
		}
		clientJar = Files.readAllBytes(served);
	}

	@Test
	void firstRunDownloadsWritesVersionAndStartsClientWithArguments(@TempDir final Path home) throws Exception {
		publish("7", clientJar);
		final Path cache = launch(home, "alpha", "beta");
		assertEquals("7", read(cache.resolve("clientversion.dat")));
		assertArrayEquals(clientJar, Files.readAllBytes(cache.resolve(jarName)));
		// Client writes its own arguments, so this shows the launcher puts launcher and noframe
		// before the arguments it was given.
		assertEquals("launcher noframe alpha beta", read(cache.resolve("launched.txt")));
	}

	@Test
	void missingJarIsDownloadedThoughVersionIsCurrent(@TempDir final Path home) throws Exception {
		publish("7", clientJar);
		final Path cache = cache(home, "7", null);
		launch(home);
		assertArrayEquals(clientJar, Files.readAllBytes(cache.resolve(jarName)));
		assertEquals("launcher noframe", read(cache.resolve("launched.txt")));
	}

	@Test
	void upToDateClientIsStartedWithoutDownload(@TempDir final Path home) throws Exception {
		// The served jar differs from the cached one, so an unchanged cached jar proves nothing
		// was downloaded.
		publish("7", "other bytes".getBytes(StandardCharsets.UTF_8));
		final Path cache = cache(home, "7", clientJar);
		launch(home, "gamma");
		assertArrayEquals(clientJar, Files.readAllBytes(cache.resolve(jarName)));
		assertEquals("launcher noframe gamma", read(cache.resolve("launched.txt")));
	}

	@Test
	void outdatedCachedClientIsReplaced(@TempDir final Path home) throws Exception {
		publish("8", clientJar);
		final Path cache = cache(home, "7", "old client".getBytes(StandardCharsets.UTF_8));
		launch(home);
		assertEquals("8", read(cache.resolve("clientversion.dat")));
		assertArrayEquals(clientJar, Files.readAllBytes(cache.resolve(jarName)));
	}

	@Test
	void failedDownloadShowsFailureAndLeavesCacheEmpty() throws Exception {
		// With the jar deleted the server answers 404, while failedHome holds no cache, so a
		// download is attempted and fails.
		publish("8", null);
		final Launcher launcher = new Launcher();
		try {
			String status = "";
			// Polls the status label, component index 1, every 100 ms for about ten seconds.
			for (int i = 0; i < 100 && !status.startsWith("FAILED: "); i++) {
				Thread.sleep(100);
				status = ((JLabel) launcher.getContentPane().getComponent(1)).getText();
			}
			assertTrue(status.startsWith("FAILED: "), status);
			Thread.sleep(200);
			// The cache folder must exist but be empty; if it were missing, list() would return
			// null and the assertion would fail.
			assertArrayEquals(new String[0], failedHome.resolve(cacheFolder).toFile().list());
		} finally {
			launcher.dispose();
		}
	}

	/**
	 * Runs Launcher.main in a child JVM with the given home, waits for it to
	 * exit and for the client it starts to write launched.txt
	 *
	 * @return the cache folder
	 */
	private static Path launch(final Path home, final String... args) throws Exception {
		final List<String> cmd = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				Paths.get("target", "classes").toString(), "-Duser.home=" + home, "-Dhttp.proxyHost=127.0.0.1",
				"-Dhttp.proxyPort=" + port, "Launcher"));
		cmd.addAll(Arrays.asList(args));
		final Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(home.resolve("launcher.log").toFile()).start();
		final boolean exited = process.waitFor(60, TimeUnit.SECONDS);
		final String log = read(home.resolve("launcher.log"));
		process.destroy();
		// The log is passed as the failure message, so a failing run shows the launcher's output.
		assertEquals("exit 0", exited ? "exit " + process.exitValue() : "still running", log);
		final Path cache = home.resolve(cacheFolder);
		// The client may still be running after the launcher exits, so this waits up to about ten
		// seconds; if the file never appears, the caller's later read throws.
		for (int i = 0; i < 100 && !Files.exists(cache.resolve("launched.txt")); i++) {
			Thread.sleep(100);
		}
		return cache;
	}

	/**
	 * Fills the cache folder under home with a version file, and a jar unless null
	 *
	 * @return the cache folder
	 */
	private static Path cache(final Path home, final String version, final byte[] jar) throws Exception {
		final Path cache = Files.createDirectories(home.resolve(cacheFolder));
		Files.write(cache.resolve("clientversion.dat"), version.getBytes(StandardCharsets.UTF_8));
		if (jar != null) {
			Files.write(cache.resolve(jarName), jar);
		}
		return cache;
	}

	private static void publish(final String version, final byte[] jar) throws Exception {
		Files.write(servedVersion, version.getBytes(StandardCharsets.UTF_8));
		if (jar == null) {
			// A null jar removes the file so that requests for it get a 404.
			Files.deleteIfExists(served);
		} else {
			Files.write(served, jar);
		}
	}

	private static String constant(final String name) throws Exception {
		final Field field = Launcher.class.getDeclaredField(name);
		field.setAccessible(true);
		// The fields are static, so the null receiver is used.
		return (String) field.get(null);
	}

	private static String read(final Path file) throws Exception {
		// trim drops the line ending that Client writes, so comparisons use plain text.
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
	}
}

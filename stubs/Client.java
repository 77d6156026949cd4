import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * Stand-in for the game client, which can't be had here. Packed into a jar with
 * {@code Main-Class: Client}, it writes its arguments, joined by single spaces,
 * as one line to launched.txt in its working directory, and ends.
 */
public class Client {
	public static void main(final String[] args) throws IOException {
		Files.write(Paths.get("launched.txt"), Collections.singletonList(String.join(" ", args)));
	}
}

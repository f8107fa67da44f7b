/*
 * Tests a directory-scanning check-in service by starting it on a background thread against a
 * temporary directory, dropping client XML files into it, and polling until responses appear in
 * its response subdirectory. Each test calls start first, because start creates that folder and
 * sets checkin.dir before the service starts. Files are then added with drop, and every wait goes
 * through await, which gives up after about ten seconds.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientCheckinTest {

	@TempDir
	Path dir;

	// Starts the service as main does, on a daemon thread, scanning dir.
	private File start() throws Exception {
		File response = dir.resolve("response").toFile();
		// mkdir fails if the folder already exists, so start can run only once per test directory.
		assertTrue(response.mkdir());
		// The property is JVM-wide, so each test overwrites it with its own directory before the
		// service starts.
		System.setProperty("checkin.dir", dir.toString());
		Thread service = new Thread(ClientCheckin::new);
		// A daemon thread lets the JVM exit while the service is still running.
		service.setDaemon(true);
		service.start();
		return response;
	}

	// Written under another name and renamed, so the scan never sees half a file.
	private Path drop(String name, String xml) throws Exception {
		Path tmp = Files.writeString(dir.resolve(name + ".tmp"), xml);
		return Files.move(tmp, dir.resolve(name));
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// This polls up to 100 times at 100 ms intervals, then checks once more so that a timeout
		// fails the test.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(done.getAsBoolean(), "timed out");
	}

	@Test
	void clientFileIsAnsweredApprovedAndDeleted() throws Exception {
		File response = start();
		Path in = drop("a.xml", "<Client><LastName>Doe</LastName><FirstName>Jane</FirstName><street>1 Main St</street>"
				+ "<city>Springfield</city><state>IL</state><zip>62701</zip></Client>");
		// Dropped together, so both are answered in the same second and need names of their own.
		Path other = drop("b.xml", "<Client><LastName>Roe</LastName><FirstName>Rich</FirstName></Client>");
		// The inputs must be gone as well as answered, because handled files are expected to be
		// deleted.
		await(() -> response.list().length > 1 && !Files.exists(in) && !Files.exists(other));
		File[] out = response.listFiles();
		assertEquals(2, out.length);
		// listFiles order is unspecified, so the checks run on both files joined together.
		String xml = Files.readString(out[0].toPath()) + Files.readString(out[1].toPath());
		assertTrue(xml.contains("<Last>Doe</Last>"), xml);
		assertTrue(xml.contains("<First>Jane</First>"), xml);
		assertTrue(xml.contains("<Status>Approved</Status>"), xml);
		assertTrue(xml.contains("<Last>Roe</Last>"), xml);
	}

	@Test
	void onlyWellFormedClientXmlFilesAreCheckedIn() throws Exception {
		File response = start();
		// The test expects a file with an uppercase extension to be left untouched, and checks
		// this at the end.
		Path upper = drop("keep.XML", "<Client><LastName>Doe</LastName></Client>");
		Path bad = drop("bad.xml", "<Client><LastName>Doe</LastName>");
		Path other = drop("other.xml", "<Order><LastName>Doe</LastName></Order>");
		await(() -> !Files.exists(other));

		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Stdout is captured to check what the service logs, and restored in finally so that a
		// timeout does not leave it redirected.
		System.setOut(new PrintStream(log, true));
		try {
			drop("case.xml", "<Client><LASTNAME>Doe</LASTNAME><firstname>Jane</firstname></Client>");
			await(() -> response.list().length > 0);
		} finally {
			System.setOut(stdout);
		}
		// case.xml was dropped after other.xml's scan began, so that scan, bad.xml's too, is over.
		File[] out = response.listFiles();
		assertEquals(1, out.length);
		String xml = Files.readString(out[0].toPath());
		assertTrue(xml.contains("<Last>Doe</Last><First>Jane</First>"), xml);
		// This expects a client with no street to log an empty Street line.
		assertTrue(log.toString().lines().anyMatch("Street: "::equals), log.toString());
		assertTrue(Files.exists(upper));
		// A file that failed to parse is kept, to be retried.
		assertTrue(Files.exists(bad));
	}
}

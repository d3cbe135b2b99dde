/*
 * Tests the command-line converter from end to end. Each test writes a MARCXML collection into a
 * temporary directory and calls main with an input path, an output path and an optional third
 * argument. It then reads the binary output back and splits it into records. The helpers capture
 * standard output, so the tests can check the printed byte count as well as the bytes of each
 * record. The failure cases start a separate JVM because those runs end the process with status 1.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpalsMarcConverterTest {
	@TempDir Path dir;

	static String record(String id, String text) {
		// The text is inserted without escaping, so it must not contain XML special characters.
		return "<record><leader>00000nam a2200000   4500</leader><controlfield tag=\"001\">" + id
			+ "</controlfield><datafield tag=\"100\" ind1=\"1\" ind2=\" \"><subfield code=\"a\">" + text
			+ "</subfield></datafield></record>";
	}

	Path input(String records) throws Exception {
		// Always writes in.xml, so a second call replaces the file written by the first.
		return Files.writeString(dir.resolve("in.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<collection xmlns=\"http://www.loc.gov/MARC21/slim\">" + records + "</collection>");
	}

	// Runs main as the command line does and returns what it printed.
	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on so that every println reaches the buffer, and finally restores the real
		// stream even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			OpalsMarcConverter.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	// The output's records, each as ISO-8859-1 text so that every byte is one char.
	static String[] records(Path mrc) throws Exception {
		// split drops the empty string after the last 0x1D terminator, so the array length equals
		// the number of records.
		return new String(Files.readAllBytes(mrc), "ISO-8859-1").split("\u001d");
	}

	@Test
	void convertWritesMarc8Records() throws Exception {
		Path in = input(record("r1", "Müller, Café Ångström") + record("r2", "Plain name"));
		Path mrc = dir.resolve("out.mrc");
		String printed = run(in.toString(), mrc.toString());
		// NFD turns each of the four precomposed letters into two chars, one byte longer in UTF-8.
		assertTrue(printed.contains("Number of bytes after converted: " + (Files.size(in) + 4)), printed);
		String[] records = records(mrc);
		assertEquals(2, records.length);
		assertTrue(records[0].contains("M\u00e8uller, Caf\u00e2e \u00eaAngstr\u00e8om"), records[0]);
		assertTrue(records[1].contains("Plain name"));
		for (String record : records)
			assertEquals(' ', record.charAt(9));
		assertFalse(Files.exists(Path.of("tmp.xml")));
	}

	@Test
	void convertKeepsCharacterSplitByReadBuffer() throws Exception {
		String record = record("r1", "Café");
		int at = Files.readString(input(record)).indexOf('é');
		Path mrc = dir.resolve("out.mrc");
		// The padding moves é to byte 1048575, so its two UTF-8 bytes fall on both sides of the 1
		// MiB boundary.
		run(input(" ".repeat(1024 * 1024 - 1 - at) + record).toString(), mrc.toString());
		String converted = records(mrc)[0];
		assertTrue(converted.contains("Caf\u00e2e"), converted);
	}

	// Each failure is printed, removes tmp.xml and exits with 1; an earlier tmp.xml is not converted.
	@Test
	void convertReportsFailureAndEnds() throws Exception {
		Files.copy(input(record("r1", "Plain name") + record("r2", "Plain name")), dir.resolve("tmp.xml"));
		// The first run fails on a missing input file and the second on a missing output
		// directory; both paths resolve against the temporary directory.
		for (String[] args : new String[][] {{"missing.xml", "out.mrc"}, {"in.xml", "missing/out.mrc"}}) {
			Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "OpalsMarcConverter", args[0], args[1])
				.directory(dir.toFile()).redirectOutput(dir.resolve("printed").toFile()).start();
			boolean ended = java.waitFor(20, TimeUnit.SECONDS);
			// && short-circuits, so exitValue is only read after the process has ended;
			// destroyForcibly kills any run that hangs.
			java.destroyForcibly();
			assertTrue(ended && java.exitValue() == 1, args[1]);
			assertTrue(Files.readString(dir.resolve("printed")).contains("Conversion failed: "), args[1]);
			assertFalse(Files.exists(dir.resolve("tmp.xml")), args[1]);
		}
		assertFalse(Files.exists(dir.resolve("out.mrc")));
	}

	@Test
	void appendKeepsRecordsAndOtherThirdArgumentOverwrites() throws Exception {
		Path in = input(record("r1", "Plain name"));
		Path mrc = dir.resolve("out.mrc");
		run(in.toString(), mrc.toString());
		run(in.toString(), mrc.toString(), "append");
		assertEquals(2, records(mrc).length);
		// The match is case-sensitive: "Append" overwrites, leaving one record.
		run(in.toString(), mrc.toString(), "Append");
		assertEquals(1, records(mrc).length);
	}

	@Test
	void wrongArgumentCountPrintsUsage() {
		Path mrc = dir.resolve("out.mrc");
		assertEquals("Invalid usage. Aborted.", run(mrc.toString()).trim());
		// One argument and four arguments are both rejected before any output file is created.
		assertEquals("Invalid usage. Aborted.", run("in.xml", mrc.toString(), "append", "x").trim());
		assertFalse(Files.exists(mrc));
	}
}

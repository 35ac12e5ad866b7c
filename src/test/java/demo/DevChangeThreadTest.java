/*
 * Starts a DevChangeThread with System.out captured, toggles genji.unplugged to provoke a pull-out
 * and then a plug-in message, and checks that close() lets the thread finish.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DevChangeThreadTest {

	@Test
	void printsPullOutAndPlugIn() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		Path unplugged = Path.of("genji.unplugged");
		DevChangeThread th = new DevChangeThread();
		th.start();
		try {
			Files.createFile(unplugged);
			await(buf, "Genjiが抜かれました");
			Files.delete(unplugged);
			await(buf, "Genjiが挿されました:1");
		} finally {
			Files.deleteIfExists(unplugged);
			th.close();
			System.setOut(out);
		}
		// close() ends the blocked receive, and the join waits at most five seconds for the loop
		// to exit.
		th.join(5000);
		assertFalse(th.isAlive());
	}

	/**
	 * Polls up to 50 times at 100 ms, about five seconds, then asserts, so a missing line fails
	 * with that line as the message.
	 */
	static void await(ByteArrayOutputStream buf, String line) throws InterruptedException {
		for( int i = 0; i < 50 && !buf.toString(StandardCharsets.UTF_8).contains(line); i++ ) {
			Thread.sleep(100);
		}
		assertTrue(buf.toString(StandardCharsets.UTF_8).contains(line), line);
	}
}

/*
 * Drives the demo by piping prepared lines into System.in and checking everything it printed to
 * System.out. The last test creates genji.unplugged in the working directory and expects only the
 * not-found line, so that file must not be left behind.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DemoTest {

	/**
	 * Runs the demo as DemoMain does, on the lines piped in at once, and returns what it printed.
	 */
	static String run(String... lines) {
		// The real streams are saved and restored in finally, so a failing run still leaves later
		// tests and the runner writing to the console.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Each line gets a trailing newline, so the last one is terminated too; for example
		// run("a", "b") supplies "a\nb\n".
		System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			new Demo(0).start();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	@Test
	void runsEveryJob() {
		String out = run("データ領域の行", "キー1で暗号化", "キー1で署名", "キー2で暗号化", "キー2で署名");
		LocalDate today = LocalDate.now();

		assertTrue(out.contains("Genjiが見つかりました:1\nSerNr = "), out);
		assertTrue(out.contains("GUSN="), out);
		assertTrue(out.contains("\nデータ領域の行\n"), out);
		assertTrue(out.contains("\nキー1で暗号化\n"), out);
		assertTrue(out.contains("\nキー2で暗号化\n"), out);
		// Counts occurrences by splitting with limit -1, which keeps trailing empty pieces: "x検証
		// Ok y検証 Ok" gives three pieces, so two matches.
		assertEquals(2, out.split("検証 Ok", -1).length - 1, out);
		// MULTILINE makes ^ and $ match at each line break, so only whole lines of exactly 64
		// uppercase hex digits are counted.
		assertEquals(10, Pattern.compile("^[0-9A-F]{64}$", Pattern.MULTILINE).matcher(out).results().count(), out);
		assertTrue(out.contains(today.getYear() + "年" + today.getMonthValue() + "月" + today.getDayOfMonth() + "日"), out);
		assertTrue(out.contains("デモ終了"), out);
		assertFalse(out.contains("-1.0"), out);
	}

	@Test
	void refusesOrSkipsBadLines() {
		String out = run("x".repeat(253));
		assertTrue(out.endsWith("データが長すぎます\n"), out);

		out = run("", "", "", "x".repeat(118));
		assertTrue(out.contains("データテストスキップ"), out);
		assertTrue(out.contains("暗号化テストをスキップします"), out);
		assertTrue(out.contains("署名テストをスキップします"), out);
		assertTrue(out.contains("genji.pubkey 書き込み成功"), out);
		assertTrue(out.endsWith("データが長すぎます\n"), out);
	}

	@Test
	void endsWithoutDongle() throws Exception {
		Path unplugged = Path.of("genji.unplugged");
		Files.createFile(unplugged);
		String out;
		try {
			out = run();
		} finally {
			Files.delete(unplugged);
		}
		assertEquals("\nGenjiが見つかりません:0\n", out);
	}
}

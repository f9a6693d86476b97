/*
 * Checks EncodedTextReader on in-memory bytes: its two accepted encoding names, line splitting,
 * whole-text reads that drop blank lines, char-array reads, byte order marks, empty input and a
 * failing stream. Each test builds a fresh reader through the two helpers, so no state carries
 * between them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.junit.Test;

public class EncodedTextReaderTest {
	static EncodedTextReader reader(byte[] bytes, String encoding) throws Exception {
		return new EncodedTextReader(new ByteArrayInputStream(bytes), encoding);
	}

	/**
	 * Encodes without a byte order mark; tests that want one put U+FEFF at the front of the text.
	 */
	static byte[] utf16(String text, boolean bigEndian) throws Exception {
		return text.getBytes(bigEndian ? "UTF-16BE" : "UTF-16LE");
	}

	@Test
	public void readsUtf8AndUnicodeByLineWholeOrChars() throws Exception {
		EncodedTextReader utf8 = reader("公告\nline".getBytes("UTF-8"), "UTF8");
		assertEquals("公告", utf8.readLine());
		assertEquals("line", utf8.readLine());
		assertNull(utf8.readLine());
		// The mark picks the byte order either way, the empty line is skipped and the last line
		// still gets its newline.
		assertEquals("一\n二\n", reader(utf16("\uFEFF一\n\n二", true), "Unicode").readAll());
		assertEquals("一\n二\n", reader(utf16("\uFEFF一\n\n二", false), "Unicode").readAll());
		char[] chars = new char[8];
		// Only two chars exist, so the count is 2 though 8 were asked for, and they land from
		// offset 1.
		assertEquals(2, reader(utf16("一二", true), "Unicode").read(chars, 1, 8));
		assertEquals('一', chars[1]);
		assertEquals('二', chars[2]);
		StringBuffer big = new StringBuffer();
		for (int i = 0; i < 30000; i++)
			big.append('公');
		// A 30000-character line, 90000 UTF-8 bytes, must come back whole.
		assertEquals(big + "\n", reader(big.toString().getBytes("UTF-8"), "UTF8").readAll());
	}

	@Test(expected = UnsupportedEncodingException.class)
	public void anyOtherEncodingThrows() throws Exception {
		// Only the names UTF8 and Unicode are accepted; the hyphenated spelling throws.
		reader(new byte[0], "UTF-8");
	}

	@Test
	public void lineEndsDropOneCarriageReturnAndBlankLinesAreSkippedByReadAll() throws Exception {
		EncodedTextReader lines = reader("a\r\n\r\nb\r\r\nc".getBytes("UTF-8"), "UTF8");
		assertEquals("a", lines.readLine());
		assertEquals("", lines.readLine());
		// Only the one carriage return right before the newline is dropped, so b keeps the first.
		assertEquals("b\r", lines.readLine());
		assertEquals("c", lines.readLine());
		assertNull(lines.readLine());
		EncodedTextReader all = reader("\n\na\n\n\nb\n".getBytes("UTF-8"), "UTF8");
		assertEquals("a\nb\n", all.readAll());
		assertNull(all.readAll());
	}

	@Test
	public void aUtf8MarkIsDroppedAndUnicodeWithoutAMarkIsBigEndian() throws Exception {
		assertEquals("x\n", reader("\uFEFFx".getBytes("UTF-8"), "UTF8").readAll());
		assertEquals("一二\n", reader(utf16("一二", true), "Unicode").readAll());
		char[] chars = new char[4];
		EncodedTextReader reader = reader(utf16("abc", true), "Unicode");
		assertEquals(2, reader.read(chars, 0, 2));
		// After 2 of the 3 chars, a read for 4 returns just the 1 left, then -1.
		assertEquals(1, reader.read(chars, 0, 4));
		assertEquals('c', chars[0]);
		assertEquals(-1, reader.read(chars, 0, 4));
	}

	@Test
	public void emptyInputEndsAtOnceAndAFailingStreamThrows() throws Exception {
		assertNull(reader(new byte[0], "UTF8").readLine());
		assertNull(reader(new byte[0], "Unicode").readAll());
		assertEquals(-1, reader(new byte[0], "Unicode").read(new char[1], 0, 1));
		InputStream failing = new InputStream() {
			public int read() throws IOException {
				throw new IOException("gone");
			}
		};
		try {
			new EncodedTextReader(failing, "UTF8").readLine();
			fail();
		} catch (IOException expected) {
		}
	}
}

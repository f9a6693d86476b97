import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class EncodedTextReader extends Reader {

	private static final int UTF8 = 10;
	private static final int UNICODE = 20;
	private InputStream input;
	public String text;
	private int position;
	private int encodingType;

	/**
	 * Only "UTF8" and "Unicode" are accepted. Any other name throws.
	 */
	public EncodedTextReader(InputStream input, String encoding)
			throws UnsupportedEncodingException {
		this.input = input;
		if("UTF8".equals(encoding)) {
			this.encodingType = UTF8;
		} else if("Unicode".equals(encoding)) {
			this.encodingType = UNICODE;
		} else { 
			throw new UnsupportedEncodingException(encoding);
		}
	}

	/**
	 * The text is loaded on first use. Returns null at the end, splits at '\n', drops one trailing
	 * '\r', and returns a last line without a newline whole.
	 */
	public String readLine() throws IOException {
		if (this.text == null) {
			this.load();
		}
		if (position >= text.length())
			return null;
		int i = text.indexOf('\n', position);
		if (i == -1) {
			int p = position;
			position = text.length();
			return text.substring(p);
		}
		String s = text.substring(position, i);
		position = i + 1;
		if (s.endsWith("\r")) {
			return s.substring(0, s.length() - 1);
		}
		return s;
	}
	
	/**
	 * Blank lines are skipped and every kept line ends in '\n'. Returns null if everything has
	 * already been read.
	 */
	public String readAll() throws IOException {
		if (this.text == null) {
			this.load();
		}
		if (position >= text.length())
			return null;
		StringBuffer sb = new StringBuffer();
		String s;
		while ((s = readLine()) != null) {
			if (s.equals(""))
				continue;
			sb.append(s);
			sb.append('\n');
		}
		System.out.println(sb.toString());
		return sb.toString();
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		if (this.text == null) {
			this.load();
		}
		// At the end of the text -1 is returned, as the Reader contract asks.
		if (position >= text.length())
			return -1;
		int l = len;
		// Copies at most the characters left after position.
		if (l > text.length() - position) {
			l = text.length() - position;
		}
		text.getChars(position, position + l, cbuf, off);
		position += l;
		return l;
	}

	public void close() throws IOException {
		input.close();
	}
	
	public void load() throws IOException {
		try {
		byte[] tmp = new byte[4096];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// two placeholder bytes before the data, so the data starts at index 2
		baos.write(0);
		baos.write(0);
		int readcount;
		readcount = input.read(tmp);
		for (; readcount > 0; readcount = input.read(tmp)) {
			baos.write(tmp, 0, readcount);
		}
		baos.close();
		byte[] array = baos.toByteArray();
		StringBuffer strBuff = null;
		char ch = 0;
		int highOffset = 0;
		int lowOffset = 1;
		switch (encodingType) {
		case UTF8:
			// Decoded whole, so the text is not limited to the 65535 bytes of a readUTF prefix.
			text = new String(array, 2, array.length - 2, "UTF-8");
			break;
		case UNICODE:
			strBuff = new StringBuffer();
			// Fewer than two data bytes hold no character.
			if (array.length < 4) {
				text = "";
				break;
			}
			// The first two data bytes are read big-endian. 0xFEFF keeps that order, 0xFFFE swaps
			// the byte order, and any other value is kept as the first character.
			ch = (char)((array[2] << 8) & 0xFF00 | array[3] & 0xFF);
			// byte order mark decides the byte order of the following characters
			switch(ch) {
				case 0xFEFF:break;
				case 0xFFFE:	highOffset = 1; lowOffset = 0; break;
				default:strBuff.append(ch); break;
			}
			
			// An odd last byte holds no whole character and is left out.
			for(int i = 4; i + 1 < array.length; i += 2) {
				ch = (char)((array[i + highOffset] << 8)& 0xFF00  | array[i + lowOffset] & 0xFF);
				strBuff.append(ch);
			}
			text =  strBuff.toString();
			System.out.println("str is " + text);
		}
		// A leading 0xFEFF that decoding leaves in place is removed.
		if (text.length() > 0 && 0xFEFF == text.charAt(0)) {
			text = text.substring(1);
		}
		} catch(Exception e) {
			// Failures are printed and thrown on as an IOException, so no read goes on with no text.
			System.out.println("e is " + e.toString());
			throw new IOException(e.toString());
		}
	}
}

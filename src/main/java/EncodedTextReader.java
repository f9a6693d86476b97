import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
		System.out.println(""+sb.toString()+"");
		return sb.toString();
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		if (this.text == null) {
			this.load();
		}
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
		// two placeholder bytes that become the length prefix for readUTF
		baos.write(0);
		baos.write(0);
		int readcount;
		readcount = input.read(tmp);
		for (; readcount > 0; readcount = input.read(tmp)) {
			baos.write(tmp, 0, readcount);
		}
		baos.close();
		byte[] array = baos.toByteArray();
		// Big-endian length prefix, without the two placeholder bytes, as readUTF expects. For
		// example, 300 data bytes give 0x01, 0x2C. Only lengths up to 65535 fit.
		array[0] = (byte) (((array.length - 2) & 0xFF00) >> 8);
		array[1] = (byte) (array.length - 2);
		StringBuffer strBuff = null;
		char ch1 = 0;
		int arrayIndex1 = 0;
		int arrayIndex2 = 1;
		DataInputStream dis = null;
		switch (encodingType) {
		case UTF8:
			dis = new DataInputStream(new ByteArrayInputStream(array));
			text = dis.readUTF();
			dis.close();
			break;
		case UNICODE:
			strBuff = new StringBuffer();
			// The first two data bytes are read big-endian. 0xFEFF keeps that order, 0xFFFE swaps
			// the byte order, and any other value is kept as the first character.
			ch1 = (char)((array[2] << 8) & 0xFF00 | array[3] & 0xFF);
			// byte order mark decides the byte order of the following characters
			switch(ch1) {
				case 0xFEFF:break;
				case 0xFFFE:	arrayIndex1 = 1; arrayIndex2 = 0; break;
				default:strBuff.append(ch1); break;
			}
			
			for(int i = 4; i < array.length; i += 2) {
				ch1 = (char)((array[i + arrayIndex1] << 8)& 0xFF00  | array[i + arrayIndex2] & 0xFF);
				strBuff.append(ch1);
			}
			text =  strBuff.toString();
			System.out.println("str is " + text);
		}
		// A leading 0xFEFF that decoding leaves in place is removed.
		if (0xFEFF == text.charAt(0)) {
			text = text.substring(1);
		}
		} catch(Exception e) {
			// Failures are only printed, so text may still be null afterwards.
			System.out.println("e is " + e.toString());
		}
	}
}

/*
 * Runs GameCanvas.fetchNotice against a local server process serving a UTF-8 file, then against a
 * closed port. Blank lines and carriage returns must vanish, each kept line ending in a newline; a
 * failed connection returns a fixed message.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.Test;

public class NoticeTest {
	@Test
	public void fetchNoticeReadsTheStandInServerAndFailsQuietly() throws Exception {
		GameCanvas canvas = Emulator.start();
		File file = File.createTempFile("notice", ".txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("今日公告\n\n新关卡已开放!\r\n\r\nline three".getBytes("UTF-8"));
		out.close();
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NoticeServer.java", "0",
				file.getPath()).redirectErrorStream(true).start();
		try {
			String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			// The last word of the server's first output line is its host:port, passed through
			// notice.host.
			System.setProperty("notice.host", line.substring(line.lastIndexOf(' ') + 1));
			assertEquals("今日公告\n新关卡已开放!\nline three\n", canvas.fetchNotice());
		} finally {
			server.destroy();
		}
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("notice.host", "127.0.0.1:" + closed.getLocalPort());
		assertEquals("网络忙，请稍候再试!", canvas.fetchNotice());
	}
}

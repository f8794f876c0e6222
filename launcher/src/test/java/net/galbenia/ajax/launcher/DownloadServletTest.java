package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 13: DownloadServlet, registered by the example as a host application would, answers the
 * content of a URL as an attachment.
 */
public class DownloadServletTest {

	@Test
	public void answersTheUrlAsAnAttachment() throws Exception {
		File file = File.createTempFile("download", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "hello download".getBytes(StandardCharsets.UTF_8));
		// a file: URL is not read
		RunningFramework.Response download = get("/example/download?url=file://" + file.getAbsolutePath() + "&filename=a.txt");
		assertEquals(403, download.status);
		assertFalse(download.text().contains("hello download"));

		// a URL of this server goes through the request dispatcher
		RunningFramework.Response local = get("/example/download?url=/example/files/util/format.js&filename=format.js");
		assertEquals(200, local.status);
		assertEquals("attachment; filename=\"format.js\"", local.header("Content-Disposition"));
		assertTrue(local.text(), local.text().contains("example.util.format"));
		assertEquals(404, get("/example/download?url=/example/nothing.js&filename=nothing.js").status);
	}
}

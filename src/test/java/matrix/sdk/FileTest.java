/*
 * Checks the SDK's file transfer against the local gateway. Each sending test registers under its
 * own phone number, writes a seeded 120 KiB file and sends it to its own uid, then downloads it
 * whole, resumes a partial download, or forwards it. The last test asks for an id that was never
 * uploaded. Notices are read in order through await, so each expected notice must come after the
 * ones awaited before it.
 */
package matrix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import matrix.sdk.message.ConvType;
import matrix.sdk.message.FileMessage;
import matrix.sdk.message.NoticeType;
import matrix.sdk.message.WChatException;
import matrix.sdk.protocol.MetaMessageType;

@RunWith(RobolectricTestRunner.class)
public class FileTest extends StubTest {
	/**
	 * 120 * 1024 = 122880 bytes; sendFile expects the SDK to cut this into exactly 3 pieces, and
	 * downloads are compared byte for byte against it.
	 */
	private final byte[] data = new byte[120 * 1024];
	private final File dir = new File("target/files");
	/**
	 * Set by sendFile, so forwardFile can address the same user the file was sent to.
	 */
	private String uid;

	@Before
	public void makeDir() {
		dir.mkdirs();
	}

	/** Sends a file of three pieces to itself; returns the file message it gets. */
	private FileMessage sendFile(String phone) throws Exception {
		api.registerApp(context, "app", phone, "2.3", 5000);
		uid = api.getUID();
		// A fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(data);
		File file = new File(dir, "photo.jpg");
		Files.write(file.toPath(), data);
		int[] fileLength = new int[1];
		// Sends to the caller's own uid, so this session also receives the file message; the 3
		// returned is the piece count, and fileLength[0] is filled in by the call.
		assertEquals(3, api.sendFile("f1", uid, "photo.jpg", file.getPath(), MetaMessageType.image, fileLength, ConvType.single, null, null, 10));
		assertEquals(data.length, fileLength[0]);
		assertEquals(33, await(NoticeType.sendfile).getObject());
		assertNotNull(await(NoticeType.sendfinished));
		// await drops notices of other types, so a file message that came before sendfinished
		// would be lost and this cast would get null.
		return (FileMessage) await(NoticeType.filemessage).getObject();
	}

	private byte[] downloaded(File file) throws Exception {
		// The file is read only after the downloadfile notice naming its path has arrived.
		assertEquals(file.getPath(), await(NoticeType.downloadfile).getObject());
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void aSentFileDownloadsWhole() throws Exception {
		FileMessage message = sendFile("13600000001");
		assertEquals("photo.jpg", message.filename);
		assertEquals(data.length, message.fileLength);
		assertEquals(3, message.limit);
		assertEquals(MetaMessageType.image, message.type);
		File out = new File(dir, "whole");
		api.downloadAllFile(message.fileId, out.getPath(), 10);
		assertArrayEquals(data, downloaded(out));
	}

	@Test
	public void anInterruptedDownloadGoesOnFromItsPiece() throws Exception {
		FileMessage message = sendFile("13600000002");
		File out = new File(dir, "parts");
		// Removes any file left by an earlier run, so the length checked below comes only from
		// this download.
		out.delete();
		// Fetches two pieces from piece 0; the file must then hold exactly two piece sizes of
		// bytes.
		api.downloadFile(message.fileId, out.getPath(), 0, null, 2, 10);
		assertEquals(2 * message.pieceSize, downloaded(out).length);
		api.downloadFile(message.fileId, out.getPath(), 2, null, 1, 10);
		assertArrayEquals(data, downloaded(out));
	}

	@Test
	public void aForwardedFileDownloadsTheSame() throws Exception {
		FileMessage message = sendFile("13600000003");
		api.forwardFile("fw", uid, message.fileId, null, MetaMessageType.file, ConvType.single, null, null, 0, 0, 10);
		FileMessage forwarded = (FileMessage) await(NoticeType.filemessage).getObject();
		assertEquals(message.fileId, forwarded.fileId);
		assertEquals(MetaMessageType.file, forwarded.type);
		assertEquals(data.length, forwarded.fileLength);
	}

	@Test
	public void anUnknownFileIdGivesAnException() throws Exception {
		api.registerApp(context, "app", "13600000004", "2.3", 5000);
		// The gateway finds no piece under this id and answers 404; the SDK must report this as a
		// WChatException notice whose message is the id.
		api.downloadAllFile("no-such-file", new File(dir, "none").getPath(), 10);
		WChatException e = (WChatException) await(NoticeType.exception).getObject();
		assertEquals("no-such-file", e.getMessage());
		assertEquals(404, e.getCode());
	}
}

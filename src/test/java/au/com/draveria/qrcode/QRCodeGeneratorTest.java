/*
 * Tests the QR code generator's command-line program end to end by starting its main in a separate
 * JVM with flags, then checking the exit code, standard output and standard error. For successful
 * runs, ZXing decodes the PNG back to the URL, whether the PNG was written to a file or printed as
 * a base64 data URI. Failing runs must exit with 1 and name the error on stderr.
 */
package au.com.draveria.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QRCodeGeneratorTest {
	private static final String URL = "https://example.org/path?q=1";
	private static final String DATA_URI_PREFIX = "data:image/png;base64,";

	/**
	 * JUnit makes a fresh directory for each test and deletes it afterwards, so output files never
	 * collide.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/** Runs main in a child JVM, as createQRCode ends in System.exit: exit code, stdout, stderr. */
	private static String[] run(final String... args) throws Exception {
		// Reusing this JVM's java binary and classpath lets the child load the same compiled
		// classes and ZXing jars.
		final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), QRCodeGenerator.class.getName()));
		command.addAll(List.of(args));
		final Process process = new ProcessBuilder(command).start();
		// Both streams are read to the end before waitFor; trimming stdout drops the line ending
		// so exact text compares.
		final String out = new String(process.getInputStream().readAllBytes());
		final String err = new String(process.getErrorStream().readAllBytes());
		return new String[] { String.valueOf(process.waitFor()), out.trim(), err };
	}

	/**
	 * QRCodeReader throws if no code is found, so an unreadable image fails the test instead of
	 * returning text.
	 */
	private static String decode(final BufferedImage image) throws Exception {
		return new QRCodeReader()
				.decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
	}

	private static void assertFails(final String message, final String... args) throws Exception {
		final String[] result = run(args);
		assertEquals("1", result[0]);
		// Passing stderr as the assertion message shows what the program actually printed.
		assertTrue(result[2], result[2].contains(message));
	}

	@Test
	public void writesPngFileOfGivenSize() throws Exception {
		final File file = new File(folder.getRoot(), "qr.png");
		// Width 200 and height 160 differ, so swapped dimensions would fail the size checks.
		final String[] result = run("-u", URL, "-f", "png", "-o", file.getPath(), "-w", "200", "-h", "160");
		assertEquals("0", result[0]);
		assertEquals("File generated", result[1]);
		final BufferedImage image = ImageIO.read(file);
		assertEquals(200, image.getWidth());
		assertEquals(160, image.getHeight());
		assertEquals(URL, decode(image));
	}

	@Test
	public void printsPngDataURI() throws Exception {
		final String[] result = run("-u", URL, "-f", "dataURI", "-w", "150", "-h", "150");
		assertEquals("0", result[0]);
		assertTrue(result[1], result[1].startsWith(DATA_URI_PREFIX));
		final byte[] png = Base64.getDecoder().decode(result[1].substring(DATA_URI_PREFIX.length()));
		assertEquals(URL, decode(ImageIO.read(new ByteArrayInputStream(png))));
	}

	@Test
	public void failsOnWrongUsageOrOutputPath() throws Exception {
		// The missing -h flag triggers the usage error.
		assertFails("Wrong usage", "-u", URL, "-f", "png", "-w", "100");
		// gif is given as an unsupported format.
		assertFails("Wrong usage", "-u", URL, "-f", "gif", "-w", "100", "-h", "100");
		// The subdirectory named missing is never created, so the write cannot succeed.
		assertFails("Wrong output path", "-u", URL, "-f", "png", "-o",
				new File(folder.getRoot(), "missing/qr.png").getPath(), "-w", "100", "-h", "100");
	}
}

/*
 * Command-line tool that encodes the given text as a PNG QR code using QRGen, then either writes
 * the image to a file or prints it as a base64 data URI. main lets args4j fill this instance's
 * annotated fields, and createQRCode picks a path by output format, prints one result line and
 * exits the JVM.
 */
package au.com.draveria.qrcode;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Date;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import org.apache.commons.codec.binary.Base64;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class QRCodeGenerator {
	public enum OutputFormat {
		png, dataURI
	}

	public static void main(final String[] args) {
		final QRCodeGenerator qrCodeGenerator = new QRCodeGenerator();
		final CmdLineParser parser = new CmdLineParser(qrCodeGenerator);
		parser.setUsageWidth(160);
		try {
			// Fills the annotated fields by reflection; a missing required option or an unparsable
			// value such as a non-numeric width throws, so usage is printed and the process exits
			// with status 1.
			parser.parseArgument(args);
		} catch (final CmdLineException e) {
			parser.printUsage(System.out);
			System.err.println("Wrong usage: " + e.getMessage());
			System.exit(1);
		}

		qrCodeGenerator.createQRCode();
	}

	@Option(name = "-u", usage = "url to encode", metaVar = "http://www.google.com", required = true)
	private String url;
	@Option(name = "-o", usage = "output path (for png)", metaVar = "outputPath", required = false)
	private String outputPath = "output-" + new Date().getTime() + ".png";
	@Option(name = "-f", usage = "output format ('png' or 'dataURI')", metaVar = "png", required = true)
	private OutputFormat outputFormat;
	@Option(name = "-w", usage = "output width", metaVar = "125", required = true)
	private Integer outputWidth;
	@Option(name = "-h", usage = "output height", metaVar = "125", required = true)
	private Integer outputHeight;

	private void createQRCode() {
		String output = "";
		switch (outputFormat) {
		case png:
			output = generateQRCodeImageFile(outputPath, url, outputWidth, outputHeight);
			break;
		case dataURI:
			output = generateQRCodeImageDataURI(url, outputWidth, outputHeight);
			break;
		}
		System.out.println(output);
		// Exit status 0 signals success after the file message or the data URI has been printed.
		System.exit(0);
	}

	private void generateQRCode(final OutputStream outputStream, final String data, final int width,
			final int height) {

		QRCode.from(data).to(ImageType.PNG).withSize(width, height).writeTo(outputStream);
	}

	private String generateQRCodeImageDataURI(final String data, final int width, final int height) {
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		generateQRCode(outputStream, data, width, height);

		// The media type is fixed to PNG because generateQRCode always renders ImageType.PNG.
		return "data:image/png;base64," + Base64.encodeBase64String(outputStream.toByteArray());
	}

	private String generateQRCodeImageFile(final String outputPath, final String data, final int width,
			final int height) {
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(outputPath);
		} catch (final FileNotFoundException e) {
			System.err.println("Wrong output path: " + e.getMessage());
			System.exit(1);
			// Never reached after exit, but lets the compiler treat outputStream as definitely
			// assigned below.
			return "";
		}

		// Closes the file even if rendering fails; an IOException from closing is rethrown
		// unchecked.
		try (outputStream) {
			generateQRCode(outputStream, data, width, height);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}

		return "File generated";
	}
}

package se.solrero.apptoolbox;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/*
 * A bitmap made ready for a thermal printer: scaled to at most the printer's width in dots,
 * made black and white (dark dots print), and turned into the printer's image commands:
 * - getImageEscPosDataForPrinting: ESC/POS raster bit image, GS v 0 m xL xH yL yH d1..dk
 *   (1D 76 30 00, width in bytes, height in dots, rows of 8 dots a byte, most significant bit left).
 * - getImageRasterDataForPrinting_notStar: ESC/POS bit image in bands of 24 dots, for printers
 *   without GS v 0: ESC 3 24 (line spacing), then per band ESC * 33 nL nH (width in dots) and
 *   3 bytes a column (top dot in the most significant bit), LF; ESC 2 resets the line spacing.
 */
public class StarBitmap {
	private static final int[][] BAYER = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};

	private final int width;
	private final int height;
	private final boolean[][] black; // [y][x]

	public StarBitmap(Bitmap picture, boolean dithering, int maxWidth) {
		Bitmap bitmap = picture;
		if (picture.getWidth() > maxWidth) {
			int scaledHeight = Math.max(1, picture.getHeight() * maxWidth / picture.getWidth());
			bitmap = Bitmap.createScaledBitmap(picture, maxWidth, scaledHeight, true);
		}
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		black = new boolean[height][width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = bitmap.getPixel(x, y);
				int luminance = Color.alpha(pixel) < 128 ? 255
						: (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
				int threshold = dithering ? BAYER[y % 4][x % 4] * 16 + 8 : 128;
				black[y][x] = luminance < threshold;
			}
		}
	}

	public byte[] getImageEscPosDataForPrinting() {
		int bytesPerRow = (width + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0x1D, 0x76, 0x30, 0x00,
				(byte) (bytesPerRow & 0xFF), (byte) (bytesPerRow >> 8),
				(byte) (height & 0xFF), (byte) (height >> 8)}, 0, 8);
		for (int y = 0; y < height; y++) {
			for (int b = 0; b < bytesPerRow; b++) {
				int value = 0;
				for (int bit = 0; bit < 8; bit++) {
					int x = b * 8 + bit;
					if (x < width && black[y][x]) {
						value |= 0x80 >> bit;
					}
				}
				out.write(value);
			}
		}
		return out.toByteArray();
	}

	public byte[] getImageRasterDataForPrinting_notStar() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0x1B, 0x33, 24}, 0, 3);
		for (int band = 0; band < height; band += 24) {
			out.write(new byte[] {0x1B, 0x2A, 33, (byte) (width & 0xFF), (byte) (width >> 8)}, 0, 5);
			for (int x = 0; x < width; x++) {
				for (int part = 0; part < 3; part++) {
					int value = 0;
					for (int bit = 0; bit < 8; bit++) {
						int y = band + part * 8 + bit;
						if (y < height && black[y][x]) {
							value |= 0x80 >> bit;
						}
					}
					out.write(value);
				}
			}
			out.write(0x0A);
		}
		out.write(new byte[] {0x1B, 0x32}, 0, 2);
		return out.toByteArray();
	}
}

/*
 * Builds a BufferedImage whose pixels are stored in a direct (off-heap) ByteBuffer instead of a
 * Java array. The constructor gets a compatible sample model from the color model and pairs it
 * with a DirectDataBuffer sized from the model's pixel size. Both are wrapped in a WritableRaster
 * subclass, so every pixel read or write by Java2D goes through getElem or setElem, which turn an
 * element index into a byte position in the buffer.
 */
package org.lormevik.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * BufferedImage backed by a DirectDataBuffer
 * 
 */
public class DirectBufferedImage extends BufferedImage {

	/**
	 * Rounds the bit depth up to a storage width: 24 or 32 bits take 4 bytes, 12 or 16 take 2, and
	 * 8 or fewer take 1.
	 */
	private static int getBytesPerPixel(int pixelSize) {
		if (pixelSize > 16) {
			return 4;
		} else if (pixelSize > 8) {
			return 2;
		}
		return 1;
	}

	/**
	 * Uses the same cut points as getBytesPerPixel, so the declared element type and the byte
	 * stride agree.
	 */
	private static int getTypeFromPixelSize(int pixelSize) {
		if (pixelSize > 16) {
			return DataBuffer.TYPE_INT;
		} else if (pixelSize > 8) {
			return DataBuffer.TYPE_SHORT;
		}
		return DataBuffer.TYPE_BYTE;
	}

	private static WritableRaster createWritableRaster(int width, int height, ColorModel cm) {
		int bitsPerPixel = cm.getPixelSize();
		SampleModel sm = cm.createCompatibleSampleModel(width, height);
		DirectDataBuffer db = new DirectDataBuffer(width, height, bitsPerPixel);
		return new MyWritableRaster(sm, db, new Point(0, 0));
	}

	public DirectBufferedImage(int width, int height) {
		// The default ARGB model is 32 bits, so each pixel takes one 4-byte int element.
		this(width, height, ColorModel.getRGBdefault());
	}

	public DirectBufferedImage(int width, int height, ColorModel cm) {
		// The raster comes from a static helper because it has to exist before the superclass
		// constructor runs.
		super(cm, createWritableRaster(width, height, cm), true, null);
	}

	// data buffer backed by a direct ByteBuffer
	private static class DirectDataBuffer extends DataBuffer {
		// the byte buffer
		ByteBuffer mbb;
		// the offset of this buffer
		long bufferOffset;
		long[] bufferOffsets;
		int bytesPerPixel;

		public DirectDataBuffer(int width, int height, int pixelSize) {
			super(getTypeFromPixelSize(pixelSize), width * height);
			this.bytesPerPixel = getBytesPerPixel(pixelSize);
			// Sized from the bytes per pixel: 321 x 200 x 4 = 256,800 bytes for the default ARGB
			// model.
			int size = width * height * this.bytesPerPixel;
			bufferOffset = 0;
			bufferOffsets = new long[] { bufferOffset };
			mbb = ByteBuffer.allocateDirect(size);
		}

		@Override
		public int getElem(int i) {
			// The one-bank DataBuffer constructor leaves offset at 0, so element i starts at byte
			// i times bytesPerPixel; element 5 of a 4-byte buffer starts at byte 20. Bytes and
			// shorts are masked so they come back unsigned.
			long pos = (bufferOffset + i + offset) * bytesPerPixel;
			return bytesPerPixel == 1 ? mbb.get((int) pos) & 0xff
					: bytesPerPixel == 2 ? mbb.getShort((int) pos) & 0xffff : mbb.getInt((int) pos);
		}

		@Override
		public int getElem(int bank, int i) {
			// Only bank 0 exists, since bufferOffsets has a single entry.
			long pos = (bufferOffsets[bank] + i + offsets[bank]) * bytesPerPixel;
			return bytesPerPixel == 1 ? mbb.get((int) pos) & 0xff
					: bytesPerPixel == 2 ? mbb.getShort((int) pos) & 0xffff : mbb.getInt((int) pos);
		}

		@Override
		public void setElem(int i, int val) {
			long pos = (bufferOffset + i + offset) * bytesPerPixel;
			if (bytesPerPixel == 1) {
				// The narrowing casts keep only the low 8 or 16 bits of val.
				mbb.put((int) pos, (byte) val);
			} else if (bytesPerPixel == 2) {
				mbb.putShort((int) pos, (short) val);
			} else {
				mbb.putInt((int) pos, val);
			}
		}

		@Override
		public void setElem(int bank, int i, int val) {
			long pos = (bufferOffsets[bank] + i + offsets[bank]) * bytesPerPixel;
			if (bytesPerPixel == 1) {
				mbb.put((int) pos, (byte) val);
			} else if (bytesPerPixel == 2) {
				mbb.putShort((int) pos, (short) val);
			} else {
				mbb.putInt((int) pos, val);
			}
		}
	}

	/**
	 * Exists so the custom data buffer can be passed to WritableRaster's protected constructor.
	 */
	private static class MyWritableRaster extends WritableRaster {

		public MyWritableRaster(SampleModel sampleModel, DirectDataBuffer dataBuffer, Point origin) {
			super(sampleModel, dataBuffer, origin);
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("swing.aatext", "true");
		DirectBufferedImage dbi = new DirectBufferedImage(321, 200);
		int w = dbi.getWidth();
		int h = dbi.getHeight();
		Graphics2D g2d = dbi.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setBackground(Color.white);
		g2d.setColor(Color.white);
		g2d.fillRect(0, 0, w, h);
		g2d.setColor(Color.red);
		g2d.fillRect(10, 10, 50, 50);
		g2d.setColor(Color.black);
		g2d.drawRect(10, 10, 50, 50);
		g2d.setColor(Color.blue);
		g2d.drawLine(w, 0, 0, h);
		g2d.setColor(new Color(0, 255, 0, 200));
		g2d.fillRoundRect(10, 65, 100, 100, 15, 15);
		g2d.setColor(Color.orange);
		g2d.drawRoundRect(10, 65, 100, 100, 15, 15);
		dbi.flush();
		ImageIO.write(dbi, "png", new File("teste.png"));
	}
}

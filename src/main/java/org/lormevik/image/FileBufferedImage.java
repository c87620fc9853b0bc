/*
 * Builds a BufferedImage that keeps small images on the heap and larger ones in a memory-mapped
 * temporary file. createWritableRaster estimates width times height times bytes per pixel and
 * compares the result with a threshold taken from a system property. Above the threshold the
 * raster gets a DiskFileDataBuffer, and its getElem and setElem read and write the mapped file.
 * Callers should call dispose when they are finished; it reaches through the raster to close and
 * delete the file, and finalize does the same if dispose was never called.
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
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import javax.imageio.ImageIO;

/**
 * BufferedImage backed by a file
 * 
 */
public class FileBufferedImage extends BufferedImage {

	/**
	 * 10 x 1024 x 1024 = 10,485,760 bytes.
	 */
	private static int DEFAULT_MEM_THRESHOLD = 10 * 1024 * 1024;// 10mb

	/**
	 * A missing or non-numeric property makes parseInt throw, so the default is used; a negative
	 * value also gives the default. A threshold of 0 is kept, which sends every image with at
	 * least one pixel to disk.
	 */
	private static int getMemoryThreshold() {
		try {
			int threshold = Integer.parseInt(System.getProperty("org.lormevik.DiskCacheBufferedImage.threshold"));
			if (threshold < 0)
				threshold = DEFAULT_MEM_THRESHOLD;
			return threshold;
		} catch (Exception e) {
			return DEFAULT_MEM_THRESHOLD;
		}
	}

	private static int getBytesPerPixel(int pixelSize) {
		if (pixelSize > 16) {
			return 4;
		} else if (pixelSize > 8) {
			return 2;
		}
		return 1;
	}

	private static int getTypeFromPixelSize(int pixelSize) {
		if (pixelSize > 16) {
			return DataBuffer.TYPE_INT;
		} else if (pixelSize > 8) {
			return DataBuffer.TYPE_SHORT;
		}
		return DataBuffer.TYPE_BYTE;
	}

	private static WritableRaster createWritableRaster(int width, int height, ColorModel cm) throws IOException {
		int bitsPerPixel = cm.getPixelSize();
		int bytesPerPixel = getBytesPerPixel(bitsPerPixel);
		// With the default ARGB model, 2000 x 2000 x 4 = 16,000,000 bytes is over the default
		// threshold and goes to a file. 321 x 200 x 4 = 256,800 bytes stays in memory.
		int estimMemoryUsage = width * height * bytesPerPixel;
		if (estimMemoryUsage > getMemoryThreshold()) {
			SampleModel sm = cm.createCompatibleSampleModel(width, height);
			DiskFileDataBuffer db = new DiskFileDataBuffer(width, height, bitsPerPixel);
			return new MyWritableRaster(sm, db, new Point(0, 0));
		}
		return cm.createCompatibleWritableRaster(width, height);
	}

	public FileBufferedImage(int width, int height) throws IOException {
		this(width, height, ColorModel.getRGBdefault());
	}

	public FileBufferedImage(int width, int height, ColorModel cm) throws IOException {
		super(cm, createWritableRaster(width, height, cm), true, null);
	}

	public void dispose() {
		// get WritableRaster and dispose it
		WritableRaster wr = getRaster();
		// Only file-backed rasters own a file, so for a heap raster this does nothing.
		if (wr instanceof MyWritableRaster) {
			((MyWritableRaster) wr).dispose();
		}
	}

	// mappedByteBuffer
	private static class DiskFileDataBuffer extends DataBuffer {
		RandomAccessFile raf;
		// the byte buffer
		MappedByteBuffer mbb;
		// the file itself
		File tmpFile;
		// the offset of this buffer in the temp file
		long fileOffset;
		long[] fileOffsets;
		int bytesPerPixel;

		public DiskFileDataBuffer(int width, int height, int pixelSize) throws IOException {
			super(getTypeFromPixelSize(pixelSize), width * height);
			this.bytesPerPixel = getBytesPerPixel(pixelSize);
			// File length and mapping are sized from the bytes per pixel, as in DirectBufferedImage.
			int size = width * height * this.bytesPerPixel;
			fileOffset = 0;
			fileOffsets = new long[] { fileOffset };
			// The file is sized to the pixel data and mapped read-write from offset 0, so writes
			// through mbb go into the file. deleteOnExit removes it if dispose never runs.
			tmpFile = File.createTempFile("dcbi_", ".dat");
			tmpFile.deleteOnExit();
			raf = new RandomAccessFile(tmpFile, "rw");
			raf.setLength(size);
			mbb = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, size);
		}

		@Override
		public int getElem(int i) {
			// The offsets are 0, so element i starts at byte i times bytesPerPixel. Bytes and
			// shorts are masked so they come back unsigned.
			long pos = (fileOffset + i + offset) * bytesPerPixel;
			return bytesPerPixel == 1 ? mbb.get((int) pos) & 0xff
					: bytesPerPixel == 2 ? mbb.getShort((int) pos) & 0xffff : mbb.getInt((int) pos);
		}

		@Override
		public int getElem(int bank, int i) {
			long pos = (fileOffsets[bank] + i + offsets[bank]) * bytesPerPixel;
			return bytesPerPixel == 1 ? mbb.get((int) pos) & 0xff
					: bytesPerPixel == 2 ? mbb.getShort((int) pos) & 0xffff : mbb.getInt((int) pos);
		}

		@Override
		public void setElem(int i, int val) {
			long pos = (fileOffset + i + offset) * bytesPerPixel;
			if (bytesPerPixel == 1) {
				mbb.put((int) pos, (byte) val);
			} else if (bytesPerPixel == 2) {
				mbb.putShort((int) pos, (short) val);
			} else {
				mbb.putInt((int) pos, val);
			}
		}

		@Override
		public void setElem(int bank, int i, int val) {
			long pos = (fileOffsets[bank] + i + offsets[bank]) * bytesPerPixel;
			if (bytesPerPixel == 1) {
				mbb.put((int) pos, (byte) val);
			} else if (bytesPerPixel == 2) {
				mbb.putShort((int) pos, (short) val);
			} else {
				mbb.putInt((int) pos, val);
			}
		}

		/**
		 * A null raf marks a disposed buffer, so repeated calls are harmless. If close throws, raf
		 * stays set and the file is kept, so a later call tries again. Any pixel access after
		 * dispose fails, because mbb is null.
		 */
		public void dispose() {
			// already disposed
			if (raf == null) {
				return;
			}
			mbb = null;
			try {
				raf.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			raf = null;
			tmpFile.delete();
			tmpFile = null;
		}

		/**
		 * Releases the temp file when the buffer is collected.
		 */
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			dispose();
		}
	}

	private static class MyWritableRaster extends WritableRaster {

		public MyWritableRaster(SampleModel sampleModel, DiskFileDataBuffer dataBuffer, Point origin) {
			super(sampleModel, dataBuffer, origin);
		}

		public void dispose() {
			// delete temp file
			DataBuffer db = getDataBuffer();
			// Only the file-backed buffer built by createWritableRaster is cast and disposed.
			if (db instanceof DiskFileDataBuffer) {
				((DiskFileDataBuffer) db).dispose();
			}
		}

	}

	/**
	 * Draws the same shapes as the direct-buffer demo. At 321 x 200 the image stays on the heap,
	 * so the final dispose has no file to remove.
	 */
	public static void main(String[] args) throws Exception {
		System.setProperty("swing.aatext", "true");
		FileBufferedImage fbi = new FileBufferedImage(321, 200);
		int w = fbi.getWidth();
		int h = fbi.getHeight();
		Graphics2D g2d = fbi.createGraphics();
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
		fbi.flush();
		ImageIO.write(fbi, "png", new File("teste.png"));
		fbi.dispose();// cleanup resources
	}

}

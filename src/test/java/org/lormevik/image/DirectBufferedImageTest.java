/*
 * Checks that DirectBufferedImage stores its pixels correctly. One test draws through Graphics2D,
 * reads the colours back with getRGB and checks the size of the direct ByteBuffer behind the
 * raster. The other writes single-band samples for byte and ushort gray images and checks that
 * each pixel keeps its own value.
 */
package org.lormevik.image;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.junit.Test;

public class DirectBufferedImageTest {

	@Test
	public void pixelsAreDrawnAndReadBackFromTheDirectBuffer() throws Exception {
		DirectBufferedImage image = new DirectBufferedImage(321, 200);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 321, 200);
		g.setColor(Color.blue);
		g.fillRect(10, 10, 50, 50);
		g.dispose();
		assertEquals(Color.blue.getRGB(), image.getRGB(30, 30));
		// (320, 199) is the last pixel of the odd-width 321x200 image, so this read reaches the
		// end of the buffer.
		assertEquals(Color.white.getRGB(), image.getRGB(320, 199));

		// four bytes a pixel, not 32
		Object buffer = image.getRaster().getDataBuffer();
		Field field = buffer.getClass().getDeclaredField("mbb");
		field.setAccessible(true);
		// 321 * 200 * 4 = 256,800 bytes, one ARGB pixel in each four bytes.
		assertEquals(321 * 200 * 4, ((ByteBuffer) field.get(buffer)).capacity());
	}

	@Test
	public void grayPixelsKeepTheirNeighbours() {
		for (int type : new int[] { BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY }) {
			// The 1x1 image only supplies a gray colour model of the given type.
			DirectBufferedImage image = new DirectBufferedImage(20, 10, new BufferedImage(1, 1, type).getColorModel());
			image.getRaster().setSample(19, 9, 0, 200);
			image.getRaster().setSample(5, 5, 0, 100);
			// (5,5) and (6,5) are adjacent samples, so writing both and reading both back shows
			// that one write does not clobber the other.
			image.getRaster().setSample(6, 5, 0, 50);
			assertEquals(100, image.getRaster().getSample(5, 5, 0));
			assertEquals(50, image.getRaster().getSample(6, 5, 0));
			assertEquals(200, image.getRaster().getSample(19, 9, 0));
		}
	}
}

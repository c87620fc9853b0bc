package org.lormevik.image;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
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
		assertEquals(Color.white.getRGB(), image.getRGB(320, 199));

		// four bytes a pixel, not 32
		Object buffer = image.getRaster().getDataBuffer();
		Field field = buffer.getClass().getDeclaredField("mbb");
		field.setAccessible(true);
		assertEquals(321 * 200 * 4, ((ByteBuffer) field.get(buffer)).capacity());
	}
}

/*
 * Checks when FileBufferedImage moves its pixels into a temp file and what happens to that file.
 * Each test finds the image's file by listing the "dcbi_" files in java.io.tmpdir before and after
 * construction. The threshold system property is set before each image is built and cleared after
 * every test. The tests cover drawing and reading back, deleting the file on dispose, gray sample
 * packing and how the threshold value chooses heap or disk.
 */
package org.lormevik.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class FileBufferedImageTest {

	/**
	 * This is read when an image is built, so it must be set before the constructor runs.
	 */
	private static final String THRESHOLD = "org.lormevik.DiskCacheBufferedImage.threshold";

	@After
	public void tearDown() {
		// Clearing the property keeps a threshold of "0" from reaching later tests.
		System.clearProperty(THRESHOLD);
	}

	@Test
	public void largeImageLivesInATempFileUntilDisposed() throws Exception {
		System.setProperty(THRESHOLD, "0");
		// The temp directory can hold files from other runs, so only the files that are new since
		// this snapshot count.
		Set<File> before = cacheFiles();
		FileBufferedImage image = new FileBufferedImage(321, 200);
		Set<File> files = cacheFiles();
		files.removeAll(before);
		assertEquals(1, files.size());
		File file = files.iterator().next();
		// The file holds the whole raster: 321 * 200 * 4 = 256,800 bytes.
		assertEquals(321 * 200 * 4, file.length());

		Graphics2D g = image.createGraphics();
		g.setColor(Color.red);
		g.fillRect(10, 10, 50, 50);
		g.dispose();
		assertEquals(Color.red.getRGB(), image.getRGB(30, 30));
		// A pixel that was never drawn reads as 0, which is transparent black.
		assertEquals(0, image.getRGB(100, 100));

		image.dispose();
		assertFalse(file.exists());
		// A second dispose, after the file is gone, must not throw.
		image.dispose();
	}

	@Test
	public void grayPixelsOnDiskKeepTheirNeighbours() throws Exception {
		System.setProperty(THRESHOLD, "0");
		for (int type : new int[] { BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY }) {
			FileBufferedImage image = new FileBufferedImage(20, 10, new BufferedImage(1, 1, type).getColorModel());
			image.getRaster().setSample(19, 9, 0, 200);
			image.getRaster().setSample(5, 5, 0, 100);
			image.getRaster().setSample(6, 5, 0, 50);
			assertEquals(100, image.getRaster().getSample(5, 5, 0));
			assertEquals(50, image.getRaster().getSample(6, 5, 0));
			assertEquals(200, image.getRaster().getSample(19, 9, 0));
			image.dispose();
		}
	}

	@Test
	public void thresholdPropertyChoosesHeapOrDisk() throws Exception {
		// 100x100 ARGB is 40,000 bytes
		assertOnDisk(null, false);
		assertOnDisk("abc", false);
		assertOnDisk("-1", false);
		// A value of 40,000 equals the image size and keeps it on the heap, while 39,999 is
		// exceeded and puts it on disk. A missing value, a non-number and a negative value all
		// keep it on the heap.
		assertOnDisk("40000", false);
		assertOnDisk("39999", true);
	}

	private static void assertOnDisk(String threshold, boolean onDisk) throws Exception {
		if (threshold == null) {
			System.clearProperty(THRESHOLD);
		} else {
			System.setProperty(THRESHOLD, threshold);
		}
		Set<File> before = cacheFiles();
		FileBufferedImage image = new FileBufferedImage(100, 100);
		// The image is on disk when the new listing holds a file that was not there before.
		assertEquals("threshold " + threshold, onDisk, !before.containsAll(cacheFiles()));
		image.dispose();
		// After dispose, no file created by this image may remain.
		assertTrue(before.containsAll(cacheFiles()));
	}

	private static Set<File> cacheFiles() {
		File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("dcbi_"));
		return new HashSet<File>(Arrays.asList(files));
	}
}

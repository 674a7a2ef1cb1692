/*
 * Tests that the local image store re-encodes any uploaded image as JPEG under a generated id,
 * creates thumbnails on read only for an allowed size, and refuses input that is not an image as
 * well as ids that do not name a stored file. Each test builds a fresh service rooted in the JUnit
 * temporary folder, so whatever it writes is removed after the test.
 */
package com.renbetec.gone.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageLocalStorageServiceImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Points the store at an images directory under the rule's temporary root, with relative
     * resolution switched off so that path is used as given.
     */
    private ImageLocalStorageServiceImpl service() {
        ImageLocalStorageServiceImpl service = new ImageLocalStorageServiceImpl();
        service.setStorageHomeRelative(false);
        service.setStorageHome(tmp.getRoot() + "/images");
        return service;
    }

    /**
     * Decodes the file and joins its dimensions as width x height, for example 400x300, so each
     * size check compares a single string.
     */
    private static String size(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        return image.getWidth() + "x" + image.getHeight();
    }

    @Test
    public void storesAsJpegAndMakesAllowedThumbnails() throws Exception {
        ImageLocalStorageServiceImpl service = service();
        String id = service.store(getClass().getResourceAsStream("/photo.png"));
        // An id is ILS, then a run of letters, digits, underscore, equals or hyphen, then two
        // exclamation marks, 32 hex digits and .jpg; the id is also the assertion message, so a
        // mismatch prints it.
        assertTrue(id, id.matches("ILS[A-Za-z0-9_=-]+!![0-9a-f]{32}\\.jpg"));
        File image = service.readAsFile(id);
        // The format is read from the stored bytes rather than the file name, which shows the PNG
        // input was re-encoded.
        assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(image)).next().getFormatName());
        assertEquals("400x300", size(image));

        // Appending a _WxH.jpg suffix to the id yields a thumbnail file named after the image; a
        // second read of the same suffix must return an equal File.
        File thumb = service.readAsFile(id + "_210x210.jpg");
        assertEquals(image.getName() + "_210x210.jpg", thumb.getName());
        assertEquals("210x210", size(thumb));
        assertEquals(thumb, service.readAsFile(id + "_210x210.jpg"));

        // 211x211 is not an accepted thumbnail size, and an id altered after the exclamation marks
        // names nothing, so both reads give null.
        assertNull(service.readAsFile(id + "_211x211.jpg"));
        assertNull(service.readAsFile(id.replace("!!", "!!x")));
    }

    @Test
    public void refusesWhatIsNotAnImage() {
        ImageLocalStorageServiceImpl service = service();
        try {
            service.store(new ByteArrayInputStream("not an image".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (IOException expected) {
            assertTrue(FileUtils.listFiles(tmp.getRoot(), null, true).isEmpty());
        }
        // A path with parent-directory segments must not resolve to a file outside the store.
        assertNull(service.readAsFile("../../etc/passwd"));
    }
}

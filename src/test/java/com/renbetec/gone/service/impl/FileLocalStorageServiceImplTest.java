/*
 * Checks the local file storage directly, outside Spring, in a fresh temporary folder per test.
 * Stored content reads back by the returned id, and an unknown id gives null. Ids that encode or
 * contain a path leading out of the storage home are rejected.
 */
package com.renbetec.gone.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renbetec.gone.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLocalStorageServiceImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileLocalStorageServiceImpl service() {
        FileLocalStorageServiceImpl service = new FileLocalStorageServiceImpl();
        service.setStorageHomeRelative(false);
        service.setStorageHome(tmp.getRoot() + "/files");
        return service;
    }

    @Test
    public void readsBackByTheReturnedId() throws Exception {
        FileLocalStorageServiceImpl service = service();
        String id = service.store(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
        // An id is FLS, then URL-safe Base64, then two exclamation marks, then 32 hex digits.
        // Appending one character yields an id that reads as null.
        assertTrue(id, id.matches("FLS[A-Za-z0-9_=-]+!![0-9a-f]{32}"));
        assertEquals("hello", IOUtils.toString(service.readAsStream(id), StandardCharsets.UTF_8));
        assertNull(service.readAsStream(id + "0"));
    }

    @Test
    public void refusesIdsThatClimbOutOfTheStorageHome() throws Exception {
        FileUtils.write(new File(tmp.getRoot(), "secret"), "x", StandardCharsets.UTF_8);
        FileLocalStorageServiceImpl service = service();
        // The secret file sits beside the files folder. Each of these ids must give null rather
        // than reach it: .. encoded in the id, a raw ../ path, and an empty id.
        assertNull(service.readAsFile("FLS" + Base64.encodeToUrlSafeString("..".getBytes(StandardCharsets.UTF_8)) + "!!secret"));
        assertNull(service.readAsFile("../secret"));
        assertNull(service.readAsFile(""));
    }
}

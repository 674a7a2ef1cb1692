/*
 * Exercises the web layer through MockMvc against the servlet context loaded from the
 * application's XML config. It uploads, views and downloads files and images, and calls the editor
 * back end. Both storage services are pointed at a class-wide temporary folder before each test.
 * After serving stored content, each test checks through /proc/self/fd that no file under that
 * folder is still open.
 */
package com.renbetec.gone.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renbetec.gone.service.impl.FileLocalStorageServiceImpl;
import com.renbetec.gone.service.impl.ImageLocalStorageServiceImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/gone-servlet.xml")
public class WebApplicationTest {
    /**
     * A class rule keeps one folder alive for every test, since the autowired service beans are
     * shared across them.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Autowired
    private WebApplicationContext wac;

    @Autowired
    private FileLocalStorageServiceImpl files;

    @Autowired
    private ImageLocalStorageServiceImpl images;

    private MockMvc mvc;

    private final byte[] png;

    public WebApplicationTest() throws Exception {
        // The image is read once per test instance from the test classpath.
        png = IOUtils.toByteArray(getClass().getResourceAsStream("/photo.png"));
    }

    @Before
    public void setUp() {
        // Both services are reset before each test because the beans outlive a single test.
        // MockMvc is built after the services are reconfigured.
        files.setStorageHomeRelative(false);
        files.setStorageHome(tmp.getRoot() + "/files");
        images.setStorageHomeRelative(false);
        images.setStorageHome(tmp.getRoot() + "/images");
        mvc = MockMvcBuilders.webAppContextSetup(wac).build();
    }

    private Map<?, ?> json(RequestBuilder request) throws Exception {
        // The body is parsed as a JSON object without checking the status, so error responses can
        // be inspected too.
        return new ObjectMapper().readValue(mvc.perform(request).andReturn().getResponse().getContentAsString(), Map.class);
    }

    private byte[] bytes(String url) throws Exception {
        return mvc.perform(get(url)).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    }

    private int openStoredFiles() throws IOException {
        int open = 0;
        // Works only where /proc exists. Each entry links to an open descriptor, and its canonical
        // path is the open file. Counting entries under the temporary root therefore counts stored
        // files the server left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            open += fd.getCanonicalPath().startsWith(tmp.getRoot().getCanonicalPath()) ? 1 : 0;
        }
        return open;
    }

    @Test
    public void uploadsViewsAndDownloadsFiles() throws Exception {
        byte[] text = "a report".getBytes("UTF-8");
        Map<?, ?> r = json(multipart("/storage/files/ul").file(new MockMultipartFile("file", "r.txt", null, text)));
        assertEquals(0, r.get("error"));
        assertEquals("storage/files/" + r.get("path"), r.get("url"));

        // Viewing by url serves the .txt upload inline as text/plain. dl with a filename serves it
        // as an attachment under that name, and responseContentType replaces the reported type.
        mvc.perform(get("/" + r.get("url"))).andExpect(content().contentType("text/plain"))
                .andExpect(header().string("Content-Disposition", "inline")).andExpect(content().bytes(text));
        mvc.perform(get("/storage/files/dl/" + r.get("path")).param("filename", "report.txt"))
                .andExpect(header().string("Content-Disposition", "attachment; filename=report.txt"))
                .andExpect(content().contentType("text/plain")).andExpect(content().bytes(text));
        mvc.perform(get("/storage/files/dl/" + r.get("path")).param("responseContentType", "text/csv"))
                .andExpect(content().contentType("text/csv"));
        // This runs after three reads, so each of them must have closed its file.
        assertEquals(0, openStoredFiles());

        // A missing path gives 404. An empty upload with no original name reports error 1 instead
        // of 0.
        mvc.perform(get("/storage/files/nothing.txt")).andExpect(status().isNotFound());
        assertEquals(1, json(multipart("/storage/files/ul").file(new MockMultipartFile("file", new byte[0]))).get("error"));
    }

    @Test
    public void uploadsImagesAndServesThumbnails() throws Exception {
        Map<?, ?> r = json(multipart("/storage/images/ul").file(new MockMultipartFile("img", "p.png", null, png)));
        assertEquals(0, r.get("error"));
        // The upload is a PNG, yet the view reports image/jpeg.
        mvc.perform(get("/" + r.get("url"))).andExpect(content().contentType("image/jpeg"));

        // Appending _WxH.jpg to the url requests a thumbnail. 210x210 yields an image of exactly
        // that size, while 211x211 yields an empty body with status 200, so not every size is
        // produced.
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(bytes("/" + r.get("url") + "_210x210.jpg")));
        assertEquals(210, thumb.getWidth());
        assertEquals(210, thumb.getHeight());
        assertEquals(0, bytes("/" + r.get("url") + "_211x211.jpg").length);
        assertEquals(0, openStoredFiles());
        assertEquals(1, json(multipart("/storage/images/ul").file(new MockMultipartFile("img", new byte[0]))).get("error"));
    }

    @Test
    public void servesTheEditorBackEnd() throws Exception {
        assertEquals("upImg", json(get("/ueditor").param("action", "config")).get("imageActionName"));

        // The editor endpoint dispatches on the action parameter. config returns settings naming
        // upImg as the image action. upImg returns a url that is used as is, with no leading slash
        // added, and that url serves the exact uploaded bytes.
        Map<?, ?> r = json(multipart("/ueditor").file(new MockMultipartFile("img", "p.png", null, png)).param("action", "upImg"));
        assertEquals("SUCCESS", r.get("state"));
        assertArrayEquals(png, bytes((String) r.get("url")));

        // Any action other than config and upImg reports Invalid Request in the state field.
        assertEquals("Invalid Request", json(get("/ueditor").param("action", "other")).get("state"));
    }
}

/*
 * Stores uploaded images under the inherited storage home with "/images" appended, and serves them
 * back, creating center-cropped thumbnails on demand. store copies the stream to a temp file,
 * re-encodes it in the configured format with GraphicsMagick's convert, and returns a token that
 * encodePath builds from the relative path. readAsFile reverses the token with decodePath and
 * returns an existing file. Otherwise it reads the name as {original}_{w}x{h}[.ext], checks the
 * size against allowSizeList, and writes the thumbnail beside the original on first request.
 */
package com.renbetec.gone.service.impl;

import com.renbetec.gone.service.ImageStorageService;
import com.renbetec.gone.util.Base64;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.im4java.core.ConvertCmd;
import org.im4java.core.GraphicsMagickCmd;
import org.im4java.core.IM4JavaException;
import org.im4java.core.IMOperation;
import org.im4java.core.IMOps;
import org.im4java.core.ImageCommand;
import org.im4java.core.Operation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class ImageLocalStorageServiceImpl extends DirectoryBasedStorageService implements ImageStorageService, InitializingBean {

    private static final Logger LOG = LoggerFactory.getLogger(ImageLocalStorageServiceImpl.class);

    public static final String TEMP_FILE_PREFIX = ImageLocalStorageServiceImpl.class.getName() + ".temp-file-";

    public static final String TEMP_FILE_SUFFIX = ".tmp";

    public static final String ENCODE_PREFIX = "ILS";

    public static final String ENCODE_SEPARATOR = "!!";

    public static final String SIZE_SEPARATOR = "x";

    public static final String THUMB_NAME_FMT = "{0}_{1}x{2}.{3}";

    public static final String DEFAULT_FORMAT = "jpg";

    private String format = DEFAULT_FORMAT;

    /**
     * Sizes accepted for on-demand thumbnails, each written as {width}x{height}; a null or empty
     * list lets any size through readAsFile.
     */
    private List<String> allowSizeList = Arrays.asList("500x500", "388x388", "210x210", "170x170", "99x99", "90x90", "117x117");

    public ImageLocalStorageServiceImpl() {
        // Runs at construction, so "/images" is appended to whatever storage home the superclass
        // holds at that moment.
        super.setStorageHome(super.getStorageHome() + "/images");
    }

    @Override
    public File readAsFile(String path) {

        String relativePath = decodePath(path);
        // FilenameUtils.normalize yields null when ".." segments climb above the start, e.g.
        // "../x.jpg", so such requests never reach the file system.
        if (null == FilenameUtils.normalize(relativePath)) {
            LOG.debug("ignore path outside storage home: {}", relativePath);
            return null;
        }

        path = getStorageRealPath(relativePath);

        File file = new File(path);
        if (file.exists()) {
            if (!file.isFile()) {
                return null;
            }
            return file;
        }

        // not found: treat the name as a thumbnail name {orig}_{w}x{h}[.ext]
        String filename = FilenameUtils.getName(path);
        path = FilenameUtils.getFullPath(path);

        // Example: "abc.jpg_170x170.jpg" gives 7, the index of the first "_" followed by a digit;
        // a name with no such pair gives its full length and is not treated as a thumbnail
        // request.
        int len = getOriginalNameLength(filename);
        if (len == filename.length()) {
            return null;
        }

        String orig = filename.substring(0, len);
        String suffix = "." + FilenameUtils.getExtension(orig);
        // The requested name may repeat the original's extension or omit it: "abc.jpg_170x170.jpg"
        // (substring 8 to 15) and "abc.jpg_170x170" (from 8) both leave "170x170".
        if (filename.endsWith(suffix)) {
            filename = filename.substring(len + 1, filename.length() - suffix.length());
        } else {
            filename = filename.substring(len + 1);
        }

        if (null != allowSizeList && allowSizeList.size() > 0) {
            if (!allowSizeList.contains(filename)) {
                LOG.debug("ignore invalid thumbnail: {} {}", orig, filename);
                return null;
            }
        }

        // A size that does not split into exactly two parts is rejected; non-numeric parts make
        // parseInt throw, and the catch below turns that into null.
        String[] size = filename.split(SIZE_SEPARATOR);
        if (2 != size.length) {
            return null;
        }

        try {
            // generate thumbnail
            int width = Integer.parseInt(size[0]);
            int height = Integer.parseInt(size[1]);
            File thumb = new File(path, getThumbnailName(orig, width, height));
            if (thumb.exists()) {
                return thumb;
            }

            File origFile = new File(path, orig);
            if (!origFile.exists()) {
                LOG.debug("ignore thumbnail, original file is not exists: {}", origFile);
                return null;
            }

            LOG.debug("generate thumbnail {}", thumb);
            IMOperation op = new IMOperation();
            // ImageMagick: resize, crop and save in center
            op.resize(width, height, "^").gravity("center").extent(width, height).quality(90D);
            // The two empty image placeholders receive, in order, the input and output paths
            // passed to runIMConvertOps.
            op.addImage().addImage();
            runIMConvertOps(op, origFile.getAbsolutePath(), thumb.getAbsolutePath());
            return thumb;
        } catch (Exception e) {
            LOG.warn("generate thumbs failure {}", e);
            return null;
        }
    }

    @Override
    public String store(InputStream is) throws IOException {

        File path = new File(getStorageRealPath(randomFolder()));
        if (!path.exists()) {
            path.mkdirs();
        }

        String name = generateFilename();
        File tmp = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
        File target = new File(path, name + "." + format);

        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                IOUtils.copy(is, out);
            }
            IMOperation op = new IMOperation();
            op.quality(90D);
            op.addImage().addImage();
            // The extension taken from format decides the encoding convert writes, e.g. "name.jpg"
            // with the default.
            runIMConvertOps(op, tmp.getAbsolutePath(), target.getAbsolutePath());
            return encodePath(getStorageRelativePath(target.getAbsolutePath()));
        } catch (Exception e) {
            LOG.warn("store image failure: {}", e);
            // A failed conversion may leave a partial target, which is removed before the cause is
            // rethrown as an IOException; the finally block removes the temp file in every case.
            target.delete();
            throw new IOException(e);
        } finally {
            tmp.delete();
        }
    }

    /**
     * Example: "ab/cd/x.jpg" becomes "ILS" + Base64 of "ab/cd" + "!!" + "x.jpg", and a path
     * without "/" becomes "ILS" plus the path. A trailing "/" is dropped first, so the last
     * segment is the file name.
     */
    private String encodePath(String path) {

        path = !path.endsWith("/") ? path : path.substring(0, path.length() - 1);
        int i = path.lastIndexOf("/");
        if (-1 < i) {
            path = Base64.encodeToUrlSafeString(path.substring(0, i).getBytes(Charsets.UTF_8)) + ENCODE_SEPARATOR + path.substring(i + 1);
        }
        return ENCODE_PREFIX + path;
    }

    /**
     * Splits at the first separator, so the file name after it may itself contain "!!"; the
     * directory part is decoded as UTF-8 and rejoined with "/".
     */
    private String decodePath(String encodedPath) {

        int i = encodedPath.indexOf(ENCODE_SEPARATOR);
        if (-1 < i && encodedPath.startsWith(ENCODE_PREFIX)) {
            String fname = encodedPath.substring(i + ENCODE_SEPARATOR.length());
            encodedPath = encodedPath.substring(ENCODE_PREFIX.length(), i);
            encodedPath = new String(Base64.decode(encodedPath, true), Charsets.UTF_8) + "/" + fname;
        }
        return encodedPath;
    }

    private int getOriginalNameLength(String thumbName) {

        int len = thumbName.length();
        char[] chars = thumbName.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            char cur = chars[i];
            char next = chars[i + 1];
            if ('_' == cur && Character.isDigit(next)) {
                len = i;
                break;
            }
        }
        return len;
    }

    /**
     * Example: ("abc.jpg", 170, 170) gives "abc.jpg_170x170.jpg", the name readAsFile parses back;
     * an original without an extension gives "abc_170x170.".
     */
    private String getThumbnailName(String origName, int w, int h) {

        String suffix = FilenameUtils.getExtension(origName);
        return MessageFormat.format(THUMB_NAME_FMT, origName, w, h, suffix);
    }

    /**
     * ConvertCmd(true) makes im4java run GraphicsMagick's "gm convert" rather than ImageMagick;
     * args fill the operation's image placeholders in order.
     */
    private void runIMConvertOps(IMOps ops, Object... args) throws InterruptedException, IOException, IM4JavaException {

        ConvertCmd cmd = new ConvertCmd(true);
        cmd.run(ops, args);
    }

    public boolean isGMInstalled() {

        try {
            ImageCommand help = new ImageCommand("gm", "version");
            help.run(new Operation());
            return true;
        } catch (Exception ignore) {}
        return false;
    }

    public void afterPropertiesSet() throws Exception { /* do nothing */ }

    /**
     * The im4java search path is static, so this setting affects every GraphicsMagick command in
     * the JVM, not only this instance.
     */
    public void setGraphicsMagicHome(String gmHome) {

        GraphicsMagickCmd.setGlobalSearchPath(gmHome);
    }

    public String getFormat() {

        return format;
    }

    public void setFormat(String format) {

        this.format = format;
    }

    public List<String> getAllowSizeList() {

        return allowSizeList;
    }

    public void setAllowSizeList(List<String> allowSizeList) {

        this.allowSizeList = allowSizeList;
    }
}

/*
 * Stores files under a "files" folder inside the storage home and returns an encoded path instead
 * of the real location. store writes the stream into a date folder under a random name, then
 * encodes the relative path as prefix + URL-safe Base64 of the directory + separator + filename.
 * readAsFile reverses this, resolves the path against the home and returns null for anything
 * outside it.
 */
package com.renbetec.gone.service.impl;

import com.renbetec.gone.service.FileStorageService;
import com.renbetec.gone.util.Base64;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * 基于文件目录结构的本地存储的文件服务
 */
public class FileLocalStorageServiceImpl extends DirectoryBasedStorageService implements FileStorageService {

    /**
     * 编码前缀
     * <p>
     * 以此前缀开始的路径将被识别为编码值
     */
    public static final String ENCODE_PREFIX = "FLS";

    /**
     * 编码分隔符，分隔编码后的目录与文件名，
     * 路径编码后外观看起来像这样：AAA!!BBB
     */
    public static final String ENCODE_SEPARATOR = "!!";

    public FileLocalStorageServiceImpl() {
        // Appends to the current home; a later setStorageHome call replaces the whole value,
        // including this suffix.
        setStorageHome(getStorageHome() + "/files");
    }

    /**
     * 读取文件, 路径为存储时返回的编码路径
     *
     * @param path 编码路径
     * @return 文件，不存在或不在存储根目录下则返回 {@code null}
     */
    @Override
    public File readAsFile(String path) {
        // Input without the prefix and separator is used as a plain relative path; a null from
        // normalize, the home itself, or a sibling such as "files2" fails the prefix check below.
        String realPath = getStorageRealPath(decodePath(path));
        // 拒绝跳出存储根目录的路径
        if (null == realPath || !realPath.startsWith(getStorageHomeRealPath() + "/")) {
            return null;
        }
        File file = new File(realPath);
        return file.exists() ? file : null;
    }

    /**
     * 存储文件
     *
     * @param is 输入流
     * @return 路径以 FLS 开头，使用 !! 作为系统分隔符，Base64 来编码的地址。
     * @throws IOException 异常
     */
    @Override
    public String store(InputStream is) throws IOException {
        File path = new File(getStorageRealPath(randomFolder()));
        if (!path.exists()) {
            path.mkdirs();
        }
        File file = new File(path, generateFilename());
        try (FileOutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(is, out);
        } catch (IOException ioe) {
            // The stream is already closed by try-with-resources here, so the partly written file
            // can be deleted before the error is rethrown.
            file.delete();
            throw ioe;
        }

        return encodePath(getStorageRelativePath(file.getAbsolutePath()));
    }

    private String encodePath(String path) {
        // Example: "y/m/d/0003/name" becomes "FLS" + Base64("y/m/d/0003") + "!!" + "name"; a path
        // without "/" gets only the prefix.
        path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int i = path.lastIndexOf("/");
        if (-1 < i) {
            path = Base64.encodeToUrlSafeString(path.substring(0, i).getBytes(Charsets.UTF_8))
                  + ENCODE_SEPARATOR + path.substring(i + 1);
        }
        return ENCODE_PREFIX + path;
    }

    private String decodePath(String encodedPath) {
        // The first separator splits the directory from the file name; the prefix is removed
        // before the directory part is decoded.
        int i = encodedPath.indexOf(ENCODE_SEPARATOR);
        if (-1 < i && encodedPath.startsWith(ENCODE_PREFIX)) {
            String fname = encodedPath.substring(i + ENCODE_SEPARATOR.length());
            encodedPath = encodedPath.substring(ENCODE_PREFIX.length(), i);
            encodedPath = new String(Base64.decode(encodedPath, true), Charsets.UTF_8) + "/" + fname;
        }
        return encodedPath;
    }

}

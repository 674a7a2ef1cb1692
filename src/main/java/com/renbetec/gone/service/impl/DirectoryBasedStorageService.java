/*
 * Provides the shared read side and path arithmetic for storage kept in a directory tree, leaving
 * readAsFile and store to subclasses. Reads run readTo → readAsStream → readAsFile, so existence
 * and location rules live only in readAsFile. Paths use "/" separators; the storage home is either
 * an absolute path or resolved through the ServletContext, which must be injected first when
 * storageHomeRelative is true. New files go into date folders spread over foldersOfDay buckets.
 */
package com.renbetec.gone.service.impl;

import com.renbetec.gone.service.StorageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

import javax.servlet.ServletContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ServletContextAware;

/**
 * 基于文件目录的存储
 */
public abstract class DirectoryBasedStorageService
        implements StorageService, ServletContextAware {

    private static final Logger LOG = LoggerFactory.getLogger(DirectoryBasedStorageService.class);

    /**
     * 默认存储家目录
     */
    public static final String DEFAULT_STORAGE_HOME = "/storage";

    /**
     * 默认存储根目录为相对于 Web 应用的路径
     */
    public static final boolean DEFAULT_STORAGE_HOME_RELATIVE = true;

    /**
     * 默认每天存储的子目录
     */
    public static final int DEFAULT_FOLDERS_OF_DAY = 9;

    /**
     * 日期目录的格式
     */
    public static final String DATE_DIR_FMT = "%1$tY/%1$tm/%1$td/%2$04d";

    /**
     * 存储根目录
     */
    private String storageHome = DEFAULT_STORAGE_HOME;

    /**
     * 存储根目录是否是相对于 Web 应用的路径
     */
    private boolean storageHomeRelative = DEFAULT_STORAGE_HOME_RELATIVE;

    /**
     * 每天存储的子目录的数量
     */
    private int foldersOfDay = DEFAULT_FOLDERS_OF_DAY;

    private ServletContext servletContext;

    @Override
    public boolean exists(String path) {
        return null != readAsFile(path);
    }

    @Override
    public boolean readTo(String path, OutputStream out, boolean closeOut) {
        // The input stream is always closed, the output only when closeOut is true; a copy failure
        // is logged and reported as false.
        InputStream is = readAsStream(path);
        if (null == is) {
            return false;
        }
        try {
            IOUtils.copy(is, out);
            return true;
        } catch (IOException ioe) {
            LOG.warn("read {} failure: {}", path, ioe);
            return false;
        } finally {
            IOUtils.closeQuietly(is);
            if (closeOut) {
                IOUtils.closeQuietly(out);
            }
        }
    }

    @Override
    public InputStream readAsStream(String path) {
        File file = readAsFile(path);
        try {
            // A FileNotFoundException is treated as unexpected because readAsFile is expected to
            // return only existing files or null.
            return (null == file) ? null : new FileInputStream(file);
        } catch (FileNotFoundException fnfe) {
            throw new RuntimeException("不应该出现的异常");
        }
    }

    @Override
    public abstract File readAsFile(String path);

    @Override
    public abstract String store(InputStream is) throws IOException;

    /**
     * 规范化路径，统一使用 "/" 作为分隔符
     *
     * @param path 路径
     *
     * @return 规范化后的路径
     */
    protected String normalizePath(String path) {
        return FilenameUtils.normalize(path, true);
    }

    /**
     * 使用日期目录存放文件
     *
     * <p>每天的文件会根据指定的 {@code foldersOfDay} 的值来存放。
     * 具体分配是根据文件创建时间来确定
     *
     * @return 日期目录
     */
    protected String randomFolder() {
        Date date = new Date();
        // The bucket is the current epoch milliseconds modulo foldersOfDay; with 9, a remainder of
        // 7 gives year/month/day/0007, and a foldersOfDay of zero throws ArithmeticException.
        int random = (int)(date.getTime() % getFoldersOfDay());
        return String.format(DATE_DIR_FMT, date, random);
    }

    /**
     * 随机生成文件名
     *
     * @return 文件名
     */
    protected String generateFilename() {
        // The name is the random UUID's 32 hex characters without dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 取得文件相对于存储根目录的路径
     *
     * @param realPath 文件的真实路径
     *
     * @return 相对于存储根目录的路径
     */
    protected String getStorageRelativePath(String realPath) {
        // Example: with base "/srv/storage/files", "/srv/storage/files/a/b" gives "a/b"; a path
        // outside the base throws IllegalArgumentException.
        String basePath = getStorageHomeRealPath();
        realPath = normalizePath(realPath);
        basePath = basePath.endsWith("/") ? basePath : basePath + "/";
        if (realPath.startsWith(basePath)) {
            return realPath.substring(basePath.length());
        } else {
            throw new IllegalArgumentException(String.format("base path %s not contains path %s", basePath, realPath));
        }
    }

    /**
     * 取得文件在存储器上的真实路径
     *
     * @param path 相对于存储器的根目录的路径
     *
     * @return 文件在文件系统上的真实路径
     */
    protected String getStorageRealPath(String path) {
        String basePath = getStorageHomeRealPath();
        // "a/b/" becomes "/a/b" before joining; FilenameUtils.normalize returns null when ".."
        // climbs above the root.
        path = path.startsWith("/") ? path : "/" + path;
        path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return normalizePath(basePath + path);
    }

    protected String getStorageHomeRealPath() {
        String storageHome = getStorageHome();
        // One trailing slash is removed, so the result never ends with "/" unless normalize adds
        // one.
        String basePath = isStorageHomeRelative() ? servletContext.getRealPath(storageHome) : storageHome;
        return normalizePath(basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath);
    }

    public String getStorageHome() {
        return storageHome;
    }

    public void setStorageHome(String storageHome) {
        this.storageHome = storageHome;
    }

    public boolean isStorageHomeRelative() {
        return storageHomeRelative;
    }

    public void setStorageHomeRelative(boolean storageHomeRelative) {
        this.storageHomeRelative = storageHomeRelative;
    }

    public int getFoldersOfDay() {
        return foldersOfDay;
    }

    public void setFoldersOfDay(int foldersOfDay) {
        this.foldersOfDay = foldersOfDay;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }
}

/*
 * Exposes HTTP endpoints under /storage that put uploaded files and images into FileStorageService
 * and ImageStorageService and stream them back. Uploads return a map whose error key is 0 with
 * path and url, or 1 with a message; the url is the matching read route followed by the path.
 * Reads fetch the stored stream, pick a Content-Type through getMimeType, which asks the
 * ServletContext set by setServletContext, copy the stream to the response and close it in a
 * finally block. Files are looked up by an id without extension, images by the path the image
 * service returned.
 */
package com.renbetec.gone.controller;

import com.renbetec.gone.service.FileStorageService;
import com.renbetec.gone.service.ImageStorageService;
import com.renbetec.gone.util.StringUtils;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/storage")
public class StorageController implements ServletContextAware {
    /**
     * Used by download when the request, the filename and the fid all fail to yield a MIME type.
     */
    public static final String DEFAULT_FILE_MIME_TYPE = "application/octet-stream";
    /**
     * Used by view when the path's extension has no MIME mapping in the container.
     */
    public static final String DEFAULT_IMAGE_MIME_TYPE = "image/jpeg";
    /**
     * Set once by Spring through setServletContext; getMimeType dereferences it, so it must be set
     * before any request is handled.
     */
    private ServletContext servletContext;

    @Autowired
    private FileStorageService fileStorageService;

    @Autowired
    private ImageStorageService imageStorageService;

    /**
     * 文件上传
     *
     * @param file    {@link MultipartFile}类型文件，参数名为 file
     * @param request {@link HttpServletRequest}
     * @return 包含以下信息的{@link Map}
     * <ul>
     * <li><code>path</code>      文件相对（相对于根路径）路径</li>
     * <li><code>error</code>     错误码，0 成功，1 失败</li>
     * </ul>
     * @throws IOException IO异常
     */
    @ResponseBody
    @RequestMapping(value = "files/ul", method = RequestMethod.POST)
    public Map<String, Object> upload(@RequestPart("file") MultipartFile file, HttpServletRequest request)
            throws IOException {
        // An absent or zero-length part is refused before storage is touched, returning error 1
        // with a message and no path.
        if (null == file || file.isEmpty()) {
            return ImmutableMap.<String, Object>of(
                    "error", 1,
                    "message", "Invalid file, must not be empty"
            );
        }

        String origName = file.getOriginalFilename();
        // Only the extension of the client's name is kept, e.g. "report.pdf" gives "pdf"; a name
        // without an extension gives an empty suffix, so the path ends in a bare dot.
        String suffix = FilenameUtils.getExtension(origName);
        InputStream is = file.getInputStream();
        String id = fileStorageService.store(is);
        // The store returns a bare id and the extension is appended so inline and download can
        // strip it for lookup and still use it for the MIME type, e.g. id "abc" gives path
        // "abc.pdf" and url "storage/files/abc.pdf".
        String path = id + "." + suffix;
        String url = "storage/files/" + path;
        return ImmutableMap.<String, Object>of(
                "error", 0,
                "path", path,
                "url", url
        );
    }

    /**
     * 内联查看文件，如果找不到文件，或文件不存在，返回404
     *
     * @param fid      文件id
     * @param response {@link HttpServletResponse}
     * @throws IOException IO异常
     */
    @RequestMapping("files/{fid:.*}")
    public void inline(@PathVariable("fid") String fid, HttpServletResponse response) throws IOException {
        // Drops the extension the upload appended: "abc.pdf" looks up id "abc", while the full fid
        // still decides the MIME type.
        String id = FilenameUtils.removeExtension(fid);
        InputStream is = fileStorageService.readAsStream(id);
        if (null != is) {
            String mimeType = getMimeType(fid);
            // The Content-Type is left unset when the container has no mapping for the extension.
            if (StringUtils.hasText(mimeType)) {
                response.setContentType(mimeType);
            }
            response.setHeader("Content-Disposition", "inline");
            // nosniff stops browsers from guessing a type other than the declared one, and the
            // sandbox policy makes a served document load as a sandboxed page, since the content
            // comes from uploads.
            response.setHeader("X-Content-Type-Options", "nosniff");
            response.setHeader("Content-Security-Policy", "sandbox");
            // The stored stream is closed even if copying fails; the response output stream is
            // left to the container.
            try {
                IOUtils.copy(is, response.getOutputStream());
            } finally {
                is.close();
            }
        } else {
            // A null stream from the store is the only not-found signal this method checks.
            response.sendError(404, "File Not Find");
        }
    }

    /**
     * 执行下载文件，如果找不到文件，或文件不存在，返回404
     *
     * @param fid                 文件id
     * @param filename            要下载为的文件名称
     * @param responseContentType 输出ContentType
     * @param response            {@link HttpServletResponse}
     * @throws IOException IO异常
     */
    @RequestMapping("files/dl/{fid:.*}")
    public void download(@PathVariable("fid") String fid, String filename, String responseContentType,
                         HttpServletResponse response) throws IOException {
        String id = FilenameUtils.removeExtension(fid);
        InputStream is = fileStorageService.readAsStream(id);
        if (null != is) {
            // Without a filename parameter the download is named after the fid, e.g. "abc.pdf".
            filename = StringUtils.hasText(filename) ? filename : fid;
            // Encoding to UTF-8 and decoding as ISO-8859-1 turns each byte into one char, so the
            // header carries the raw UTF-8 bytes of a non-ASCII name.
            response.setHeader("Content-Disposition", "attachment; filename="
                    + new String(filename.getBytes("UTF-8"), "ISO8859-1"));

            // The content type falls back in order: the request parameter, the filename's
            // extension, the fid's extension, then application/octet-stream; e.g. filename
            // "report" with fid "abc.pdf" finds nothing for "report" and takes whatever the
            // container maps .pdf to.
            if (!StringUtils.hasText(responseContentType)) {
                responseContentType = getMimeType(filename);
            }
            if (!StringUtils.hasText(responseContentType)) {
                responseContentType = getMimeType(fid);
            }
            responseContentType = StringUtils.hasText(responseContentType) ?
                    responseContentType : DEFAULT_FILE_MIME_TYPE;
            response.setContentType(responseContentType);

            try {
                IOUtils.copy(is, response.getOutputStream());
            } finally {
                is.close();
            }
        } else {
            response.sendError(404, "File Not Find");
        }
    }

    /**
     * 上传图片文件
     *
     * @param img     {@link MultipartFile}类型图片
     * @param request {@link HttpServletRequest}
     * @return 包含以下信息的{@link Map}
     * <ul>
     * <li><code>path</code>      图片相对（相对于根路径）路径</li>
     * <li><code>error</code>     错误码，0 成功，1 失败</li>
     * </ul>
     * @throws IOException IO异常
     */
    @ResponseBody
    @RequestMapping(value = "images/ul", method = RequestMethod.POST)
    public Map<String, Object> uploadImage(@RequestPart("img") MultipartFile img, HttpServletRequest request)
            throws IOException {
        // Same empty-part check as upload, answered with error 1.
        if (null == img || img.isEmpty()) {
            return ImmutableMap.<String, Object>of(
                    "error", 1,
                    "message", "Invalid file, must not be empty"
            );
        }

        InputStream is = img.getInputStream();
        // The value returned by the image service is used as the path as it is, with no extension
        // added.
        String path = imageStorageService.store(is);
        String url = "storage/images/" + path;
        // An empty path from the store counts as failure and gives error 1; the url built above is
        // then discarded.
        return StringUtils.hasLength(path) ?
                ImmutableMap.<String, Object>of(
                        "error", 0,
                        "path", path,
                        "url", url
                ) :
                ImmutableMap.<String, Object>of(
                        "error", 1,
                        "message", "upload failure"
                );
    }

    /**
     * 显示图片文件，如果找不到文件，则不输出任何内容
     *
     * @param path     图片相对（相对于根路径）路径
     * @param response {@link HttpServletResponse}
     * @throws IOException IO异常
     */
    @RequestMapping("images/{path:.*}")
    public void view(@PathVariable("path") String path, HttpServletResponse response) throws IOException {
        // The path goes to the image service unchanged, extension included, unlike the file routes
        // which strip it.
        InputStream is = imageStorageService.readAsStream(path);
        // When nothing is found the method returns without setting a status or writing a body.
        if (null != is) {
            String type = getMimeType(path);
            // Falls back to image/jpeg when the extension has no container mapping.
            type = StringUtils.hasText(type) ? type : DEFAULT_IMAGE_MIME_TYPE;
            response.setContentType(type);
            response.setHeader("Content-Disposition", "inline");
            response.setHeader("X-Content-Type-Options", "nosniff");
            response.setHeader("Content-Security-Policy", "sandbox");

            try {
                IOUtils.copy(is, response.getOutputStream());
            } finally {
                is.close();
            }
        }
    }

    /**
     * Protected so a subclass can replace the lookup; the container returns null for unknown
     * extensions, which each caller checks with hasText.
     */
    protected String getMimeType(String filename) {
        return servletContext.getMimeType(filename);
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }
}

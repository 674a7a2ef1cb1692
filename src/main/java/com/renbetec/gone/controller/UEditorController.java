/*
 * Serves the single /ueditor route of a rich-text editor backend, choosing a handler by the action
 * request parameter. action=config returns upload settings, action=upImg stores the img part
 * through FileStorageService and reports it under /storage/files, and other requests to the route
 * fall to invalid. Replies are maps written as the response body, whose state is SUCCESS, Upload
 * Failed or Invalid Request.
 */
package com.renbetec.gone.controller;

import com.renbetec.gone.service.FileStorageService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * UEditor
 */
@Controller
@RequestMapping(value = "/")
public class UEditorController {
    public static final String ACTION_PARAM = "action";
    public static final String ACTION_CONFIG = "config";
    public static final String ACTION_UPLOAD_IMG = "upImg";
    public static final String UP_IMG_PARAM = "img";

    @Autowired
    private FileStorageService fileStorageService;

    /**
     * 对于其它无效的请求，返回 {"state": "Invalid Request"}，由于 Spring
     * 请求匹配规则的精确性，除非其他方法映射调用出现异常，否则当请求不匹配({@code UEditorController})
     * 中定义的方法时，此方法都会被调用
     *
     * @return 含有 key-value 为 <code>("state" : "Invalid Request")</code>的{@link Map}
     */
    @ResponseBody
    @RequestMapping(value = "ueditor")
    public Map<String, Object> invalid() {
        return ImmutableMap.<String, Object>of("state", "Invalid Request");
    }

    /**
     * 处理配置请求，{@code ueditor}，参数{@code action} 为 {@code config}
     *
     * @param request {@link HttpServletRequest}
     * @return 配置信息{@link Map}
     */
    @ResponseBody
    @RequestMapping(value = "ueditor", params = ACTION_PARAM + "=" + ACTION_CONFIG)
    public Map<String, Object> config(HttpServletRequest request) {
        Map<String, Object> retMap = Maps.newHashMap();
        // imageUrl points at the StorageController file upload route, prefixed with the context
        // path so it resolves under any deployment path.
        retMap.put("imageUrl", request.getContextPath() + "/storage/files/ul");
        retMap.put("imagePath", "/");
        // These tell the client to send action=upImg with the file in part img, which is what
        // upload maps.
        retMap.put("imageActionName", ACTION_UPLOAD_IMG);
        retMap.put("imageFieldName", UP_IMG_PARAM);
        // 3 * 1024 * 1024 = 3145728 bytes, sent only as a setting; upload here does not check the
        // size.
        retMap.put("imageMaxSize", 3 * 1024 * 1024);
        retMap.put("imageAllowFiles", Lists.newArrayList(".png", ".jpg", ".jpeg", ".gif", ".bmp"));
        retMap.put("imageUrlPrefix", request.getContextPath());
        return retMap;
    }

    /**
     * 上传操作 {@code ueditor?action=upImg&relative=1&encoding=<encode>}
     *
     * @param img      图片{@link MultipartFile}
     * @param relative 参数表示是否使用相对路径表示图片路径
     * @param request  {@link HttpServletRequest}
     * @return 上传文件的反馈信息
     */
    @ResponseBody
    @RequestMapping(value = "ueditor", params = ACTION_PARAM + "=" + ACTION_UPLOAD_IMG)
    public Map<String, Object> upload(@RequestParam(UP_IMG_PARAM) MultipartFile img,
                                      @RequestParam(value = "relative", required = false, defaultValue = "1") boolean relative,
                                      HttpServletRequest request) {
        Map<String, Object> retMap = Maps.newHashMap();
        if (null == img || img.isEmpty()) {
            // An empty upload gets the same Invalid Request reply as an unmatched request.
            return invalid();
        }

        String id = null;
        try {
            id = fileStorageService.store(img.getInputStream());
            String origName = img.getOriginalFilename();
            // The suffix keeps its dot, e.g. ".png", and is also reported as type.
            String suffix = "." + FilenameUtils.getExtension(origName);
            long size = img.getSize();
            String url = "/storage/files/" + id + suffix;
            // relative defaults to true; with relative=0 the url gains the context path, e.g.
            // "/app/storage/files/abc.png" instead of "/storage/files/abc.png".
            if (!relative) {
                url = request.getContextPath() + url;
            }

            retMap.put("state", "SUCCESS");
            retMap.put("name", origName);
            retMap.put("original", origName);
            retMap.put("size", size);
            retMap.put("type", suffix);
            retMap.put("url", url);
        } catch (IOException ie) {
            retMap.put("state", "Upload Failed");
        }

        return retMap;
    }
}

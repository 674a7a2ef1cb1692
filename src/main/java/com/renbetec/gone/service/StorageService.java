package com.renbetec.gone.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 存储服务
 */
public interface StorageService {

    /**
     * 判断 {@code path} 代表的文件是否存在
     *
     * @param path 文件路径
     *
     * @return 存在返回 {@code TRUE}；否则返回 {@code FALSE}
     */
    boolean exists(String path);

    /**
     * 读取文件内容到 {@code out}
     *
     * @param path 文件路径
     * @param out 输出流
     * @param closeOut 是否关闭 out
     *
     * @return 可读 返回 {@code TRUE}；否则返回 {@code FALSE}
     */
    boolean readTo(String path, OutputStream out, boolean closeOut);

    /**
     * 读取文件内容
     *
     * @param path 地址
     *
     * @return 输入流。不存在则返回 {@code null}
     */
    InputStream readAsStream(String path);

    /**
     * 以 File 方式读取数据
     *
     * @param path 地址
     *
     * @return 文件。不存在则返回 {@code null}
     */
    File readAsFile(String path);

    /**
     * 存储文件内容
     *
     * @param is 输入流
     *
     * @return 存储完成后的路径
     *
     * @throws IOException 存储出现问题则抛出 {@code IOException}
     */
    String store(InputStream is) throws IOException;
}

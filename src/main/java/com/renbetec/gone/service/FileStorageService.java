package com.renbetec.gone.service;

/**
 * 文件存储 Service
 *
 * <p>此接口只为与图片服务区分，表明这一项存储服务是专门为文件服务的
 */
public interface FileStorageService extends StorageService {}

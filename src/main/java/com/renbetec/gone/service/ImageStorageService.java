package com.renbetec.gone.service;

/**
 * 图片存储 Service
 *
 * <p>此接口只为与文件服务区分，表明这一项存储服务是专门为图片服务的
 */
public interface ImageStorageService extends StorageService {}

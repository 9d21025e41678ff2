package vip.jcfd.file.service;

import java.io.IOException;

import org.springframework.web.multipart.MultipartFile;

import vip.jcfd.file.dto.FileInfo;

/**
 * Implementations store the multipart file and return its saved location.
 */
public interface IFileUploadService {

    /**
     * 上传文件
     *
     * @param file 文件
     * @return 文件信息
     */
    FileInfo upload(MultipartFile file) throws IOException;
}

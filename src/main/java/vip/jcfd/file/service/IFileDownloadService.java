package vip.jcfd.file.service;

import java.io.IOException;

import org.springframework.core.io.Resource;

/**
 * 文件下载服务接口
 */
public interface IFileDownloadService {

    /**
     * 根据文件路径下载文件
     *
     * @param path 文件路径
     * @return 文件
     */
    Resource download(String path) throws IOException;
}

/*
 * Carries the response for an upload: original filename, content type and byte size from the
 * multipart upload, plus the storage path that the caller builds.
 */
package vip.jcfd.file.dto;

import org.springframework.web.multipart.MultipartFile;

/**
 * @param savePath 保存路径
 */
public record FileInfo(
        String filename,
        String contentType,
        Long size,
        String savePath
) {

    /**
     * The size is boxed into Long, and savePath is the only value that does not come from the
     * upload.
     */
    public static FileInfo fromMultiPartFile(MultipartFile file, String savePath) {
        return new FileInfo(
                file.getOriginalFilename(),
                file.getContentType(),
                file.getSize(),
                savePath);
    }
}

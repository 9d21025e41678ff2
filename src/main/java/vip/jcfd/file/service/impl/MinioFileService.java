/*
 * Stores uploaded files as MinIO objects in the fixed "upload" bucket and reads them back as
 * Spring Resources, and is active only when a MinioClient bean exists. Upload gives each object a
 * random UUID name that keeps the original extension and records the original filename in user
 * metadata. It returns "/upload/<object>" as the save path. Download accepts exactly that path
 * shape, reads the object's metadata and size through a stat call, and then opens the object
 * stream. Checked MinIO client exceptions are logged and replaced by BizException, while
 * IOException propagates to the caller.
 */
package vip.jcfd.file.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.ObjectWriteResponse;
import io.minio.PutObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import vip.jcfd.common.core.BizException;
import vip.jcfd.file.dto.FileInfo;
import vip.jcfd.file.service.IFileDownloadService;
import vip.jcfd.file.service.IFileUploadService;

@Service
@ConditionalOnBean(MinioClient.class)
public class MinioFileService implements IFileUploadService, IFileDownloadService {
    private static final Logger log = LoggerFactory.getLogger(MinioFileService.class);
    private final MinioClient minioClient;
    /**
     * Both methods use this bucket; upload's save path puts it as the second segment, which
     * download's prefix check and split rely on.
     */
    private static final String BUCKET_NAME = "upload";
    /**
     * The user-metadata key written on upload and read back on download as the resource's filename
     * and description.
     */
    private static final String ORIGIN_FILENAME = "origin_filename";

    public MinioFileService(MinioClient minioClient) {
        this.minioClient = minioClient;
    }

    @Override
    public Resource download(String path) throws IOException {
        // For "/upload/abc.pdf", split gives ["", "upload", "abc.pdf"], length 3, and the object
        // name is "abc.pdf"; a deeper path such as "/upload/a/b" splits into 4 parts and is
        // rejected.
        Assert.isTrue(path.startsWith("/upload"), () -> new BizException("路径不合法"));
        String[] split = path.split("/");
        Assert.isTrue(split.length == 3, () -> new BizException("路径不合法"));
        String objectName = split[2];
        GetObjectArgs objectArgs = GetObjectArgs.builder()
                .bucket(BUCKET_NAME)
                .object(objectName)
                .build();
        try {
            // The stat comes first because it supplies both the metadata and the size; a missing
            // object surfaces as ErrorResponseException, which is logged and ends in the
            // BizException below.
            StatObjectResponse objectStat = minioClient.statObject(StatObjectArgs.builder().bucket(BUCKET_NAME).object(objectName).build());
            Map<String, String> userMetadata = objectStat.userMetadata();
            GetObjectResponse object = minioClient.getObject(objectArgs);
            return new AbstractResource() {
                @NotNull
                @Override
                public String getDescription() {
                    // 原始文件名
                    return userMetadata.getOrDefault(ORIGIN_FILENAME, "");
                }

                @NotNull
                @Override
                public InputStream getInputStream() throws IOException {
                    // The one stream opened above is returned on every call rather than a fresh
                    // one, so only the first reader gets the data.
                    return object;
                }

                @Override
                public String getFilename() {
                    return userMetadata.getOrDefault(ORIGIN_FILENAME, "");
                }

                @Override
                public long contentLength() throws IOException {
                    // The size comes from the stat, so the length is known without reading the
                    // object; AbstractResource's default would read through the stream from
                    // getInputStream to count bytes.
                    return objectStat.size();
                }
            };
        } catch (ErrorResponseException e) {
            log.error("minio 服务异常", e);
        } catch (InsufficientDataException e) {
            log.error("数据不完整", e);
        } catch (InternalException e) {
            log.error("内部异常", e);
        } catch (InvalidKeyException e) {
            log.error("无效的密钥", e);
        } catch (InvalidResponseException e) {
            log.error("无效的响应", e);
        } catch (NoSuchAlgorithmException e) {
            log.error("没有这样的算法", e);
        } catch (ServerException e) {
            log.error("服务器异常", e);
        } catch (XmlParserException e) {
            log.error("XML解析异常", e);
        }
        // This is reached only after one of the caught client exceptions has been logged, so all
        // of them turn into the same business error.
        throw new BizException("下载失败");
    }

    @Override
    public FileInfo upload(MultipartFile file) throws IOException {
        // Try-with-resources closes the upload stream once putObject returns or any exception
        // leaves the block.
        try (InputStream inputStream = file.getInputStream()) {
            // The bucket is checked on every upload, before any object is written.
            boolean exists = minioClient.bucketExists(BucketExistsArgs.builder().bucket(BUCKET_NAME).build());
            // The bucket is created on the first upload if it does not exist yet; a concurrent first
            // upload may have created it in between.
            if (!exists) {
                try {
                    minioClient.makeBucket(MakeBucketArgs.builder().bucket(BUCKET_NAME).build());
                } catch (ErrorResponseException e) {
                    // Any other error code is rethrown, caught by the outer ErrorResponseException
                    // handler, and ends as the upload BizException.
                    if (!"BucketAlreadyOwnedByYou".equals(e.errorResponse().code())) {
                        throw e;
                    }
                }
            }
            // For an original name "report.final.PDF", FileUtil.getSuffix takes the text after the
            // last dot, so the object becomes "<uuid>.PDF"; a null or empty original name leaves
            // just the UUID.
            String uuid = UUID.randomUUID().toString();
            String originalFilename = file.getOriginalFilename();
            String filename = uuid;
            if (StrUtil.isNotEmpty(originalFilename)) {
                String suffix = FileUtil.getSuffix(originalFilename);
                filename = filename + "." + suffix;
            }
            // Passing the known size with part size -1 lets the MinIO client pick the multipart
            // part size itself.
            PutObjectArgs objectArgs = PutObjectArgs.builder()
                    .stream(inputStream, file.getSize(), -1L)
                    .contentType(file.getContentType())
                    .object(filename)
                    .userMetadata(Map.of(ORIGIN_FILENAME, Optional.ofNullable(originalFilename).orElse(filename)))
                    .bucket(BUCKET_NAME)
                    .build();
            ObjectWriteResponse response = minioClient.putObject(objectArgs);
            // The path is built from the bucket and object that the server reports, e.g.
            // "/upload/<uuid>.PDF", the exact form that download later accepts.
            String savePath = "/" + response.bucket() + "/" + response.object();
            return FileInfo.fromMultiPartFile(file, savePath);
        } catch (ErrorResponseException e) {
            log.error("minio 服务异常", e);
        } catch (InsufficientDataException e) {
            log.error("数据不完整", e);
        } catch (InternalException e) {
            log.error("内部异常", e);
        } catch (InvalidKeyException e) {
            log.error("无效的密钥", e);
        } catch (InvalidResponseException e) {
            log.error("无效的响应", e);
        } catch (NoSuchAlgorithmException e) {
            log.error("没有这样的算法", e);
        } catch (ServerException e) {
            log.error("服务器异常", e);
        } catch (XmlParserException e) {
            log.error("XML解析异常", e);
        }
        // This is reached only after a caught client exception, mirroring download; IOException
        // from the stream or client is not caught and reaches the caller.
        throw new BizException("上传失败");
    }
}

/*
 * Exposes upload and download of files over HTTP under /file and passes the work to the upload and
 * download service interfaces. An upload is a multipart POST whose "file" part goes to the upload
 * service, and the resulting FileInfo is wrapped in the response. A download is a GET whose "path"
 * parameter is normalized before it reaches the download service. The returned Resource is
 * streamed back as an attachment. Only IOException is handled here, so other failures from the
 * services leave this class as they are.
 */
package vip.jcfd.file.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import vip.jcfd.common.core.R;
import vip.jcfd.file.dto.FileInfo;
import vip.jcfd.file.service.IFileDownloadService;
import vip.jcfd.file.service.IFileUploadService;

@Tag(name = "文件管理", description = "文件上传和下载接口")
@RestController("_fileController")
@RequestMapping("/file")
public class FileController {
    private static final Logger log = LoggerFactory.getLogger(FileController.class);

    private final IFileUploadService fileUploadService;
    private final IFileDownloadService fileDownloadService;

    /**
     * MinioFileService implements both service interfaces, so a single bean can fill both fields.
     */
    public FileController(IFileUploadService fileUploadService, IFileDownloadService fileDownloadService) {
        this.fileUploadService = fileUploadService;
        this.fileDownloadService = fileDownloadService;
    }


    @Operation(summary = "上传文件", description = "上传文件到服务器")
    @ApiResponse(responseCode = "200", description = "上传成功", content = @Content(
            mediaType = MediaType.APPLICATION_JSON_VALUE,
            schema = @Schema(implementation = R.class)
    ))
    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public R<FileInfo> upload(
            @Parameter(description = "要上传的文件", required = true, name = "file")
            @RequestPart("file")
            MultipartFile file) {
        // An IOException from reading or storing the upload is logged with its stack trace and
        // answered with a fixed failure message instead of being thrown on.
        try {
            FileInfo upload = fileUploadService.upload(file);
            return R.success(upload);
        } catch (IOException e) {
            log.error("上传失败", e);
            return R.serverError("上传失败");
        }
    }


    @Operation(summary = "下载文件", description = "根据文件路径下载文件")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "下载成功"),
            @ApiResponse(responseCode = "404", description = "文件未找到")
    })
    @GetMapping
    public ResponseEntity<Resource> download(@Parameter(description = "文件路径", required = true) @RequestParam("path") String path) {
        // Normalizing drops "." and ".." segments before the service checks the prefix, e.g.
        // "/upload/../upload/a.png" becomes "/upload/a.png" on a file system whose separator is
        // "/".
        Path normalize = Paths.get(path).normalize();
        try {
            Resource download = fileDownloadService.download(normalize.toString());
            // The attachment filename comes from the resource; for MinIO objects that is the
            // stored original name, or "" when the metadata is absent. Quotes are escaped, and a
            // non-ASCII name is sent UTF-8 encoded.
            String filename = download.getFilename();
            // The charset follows the name: "a.pdf" is plain ASCII and keeps US-ASCII, while
            // "报告.pdf" cannot be encoded in ASCII and switches to UTF-8, which Spring writes as
            // the encoded filename* form.
            Charset charset = StandardCharsets.US_ASCII.newEncoder().canEncode(filename) ? StandardCharsets.US_ASCII : StandardCharsets.UTF_8;
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(filename, charset).build().toString())
                    .body(download);
        } catch (IOException e) {
            log.error("下载失败", e);
            // Every IOException from the service, including a failed object lookup, maps to 404
            // with an empty body.
            return ResponseEntity.notFound().build();
        }
    }
}

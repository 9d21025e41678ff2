/*
 * Boots the full application with MockMvc and drives file storage end to end. It uploads through a
 * multipart POST to /file, reads the returned save path and downloads it through GET /file,
 * checking the bytes and the Content-Disposition header. The services are also called directly for
 * error cases and an empty filename. Each test uploads its own object, so no test depends on
 * another's order or state.
 */
package vip.jcfd.file;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

import vip.jcfd.common.core.BizException;
import vip.jcfd.file.service.IFileDownloadService;
import vip.jcfd.file.service.IFileUploadService;

/**
 * Runs against the MinIO stand-in from stubs/minio.
 */
@SpringBootTest
@AutoConfigureMockMvc
class FileApplicationTests {
    /**
     * Uses the platform charset, but the upload and all byte checks share this one array, so they
     * stay consistent; the size check counts bytes, not characters.
     */
    private static final byte[] BYTES = "你好，minio".getBytes();

    @Autowired
    private MockMvc mvc;
    @Autowired
    private IFileUploadService uploadService;
    @Autowired
    private IFileDownloadService downloadService;

    /**
     * The default name is the one the download test expects back in Content-Disposition.
     */
    private String upload() throws Exception {
        return upload("notes.txt");
    }

    private String upload(String filename) throws Exception {
        // The part name must be "file"; the response must echo the filename, content type and byte
        // size.
        String body = mvc.perform(multipart("/file").file(new MockMultipartFile("file", filename, "text/plain", BYTES)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.filename").value(filename))
                .andExpect(jsonPath("$.data.contentType").value("text/plain"))
                .andExpect(jsonPath("$.data.size").value(BYTES.length))
                .andReturn().getResponse().getContentAsString();
        // This save path is exactly what the download endpoint takes as its path parameter.
        return JsonPath.read(body, "$.data.savePath");
    }

    @Test
    void upload_answersFileInfo() throws Exception {
        // The stored name is a 36-character UUID plus the original extension, so the original
        // filename is not part of the path.
        assertThat(upload()).matches("/upload/[0-9a-f-]{36}\\.txt");
    }

    @Test
    void download_givesBackBytesUnderOriginalName() throws Exception {
        mvc.perform(get("/file").param("path", upload()))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"notes.txt\""))
                .andExpect(content().bytes(BYTES));
        // Quotes inside the name are escaped with backslashes, so say "hi".txt is sent as
        // filename="say \"hi\".txt".
        mvc.perform(get("/file").param("path", upload("say \"hi\".txt")))
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"say \\\"hi\\\".txt\""));
    }

    @Test
    void apiDocs_listFileOperations() throws Exception {
        // The generated OpenAPI document must show the Chinese tag and summary declared on the
        // controller.
        mvc.perform(get("/v3/api-docs"))
                .andExpect(jsonPath("$.paths['/file'].get.tags[0]").value("文件管理"))
                .andExpect(jsonPath("$.paths['/file'].post.summary").value("上传文件"));
    }

    @Test
    void download_refusesBadPathsAndMissingObjects() {
        // Paths outside /upload are rejected before any storage lookup.
        assertThatThrownBy(() -> downloadService.download("/etc/passwd")).isInstanceOf(BizException.class).hasMessage("路径不合法");
        // A nested subdirectory under /upload is refused as well.
        assertThatThrownBy(() -> downloadService.download("/upload/a/b.txt")).isInstanceOf(BizException.class).hasMessage("路径不合法");
        // A well-formed path to an absent object gives a different message, "下载失败".
        assertThatThrownBy(() -> downloadService.download("/upload/missing.txt")).isInstanceOf(BizException.class).hasMessage("下载失败");
    }

    @Test
    void download_normalizesDotDot() throws Exception {
        String name = upload().substring("/upload/".length());
        // /upload/x/../name normalizes to /upload/name, so it is accepted although it contains a
        // subdirectory segment.
        mvc.perform(get("/file").param("path", "/upload/x/../" + name))
                .andExpect(status().isOk())
                .andExpect(content().bytes(BYTES));
    }

    @Test
    void upload_withoutOriginalNameKeepsBareUuid() throws Exception {
        // An empty original name leaves no extension and no trailing dot after the UUID.
        assertThat(uploadService.upload(new MockMultipartFile("file", "", "text/plain", BYTES)).savePath()).matches("/upload/[0-9a-f-]{36}");
    }
}

package vip.jcfd.file.config.props;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * minio 配置属性
 */
@ConfigurationProperties(prefix = "minio")
public record MinioProps(
        String endpoint,
        String accessKey,
        String secretKey,
        String bucket
) {
}

/*
 * Registers one MinIO client bean built from bound properties, so services inject the shared
 * client instead of building their own.
 */
package vip.jcfd.file.config;

import io.minio.MinioClient;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import vip.jcfd.file.config.props.MinioProps;

/**
 * minio 配置
 */
@Configuration
@EnableConfigurationProperties(MinioProps.class)
public class MinioConfig {

    @Bean
    public MinioClient minioClient(MinioProps props) {
        // Only the endpoint and the access and secret keys are set; every other client setting is
        // left unset on the builder.
        return MinioClient.builder()
                .endpoint(props.endpoint())
                .credentials(props.accessKey(), props.secretKey())
                .build();
    }
}

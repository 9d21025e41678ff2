/*
 * Starts the Spring Boot application, scanning components and auto-configuring from this package
 * downward.
 */
package vip.jcfd.file;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class FileApplication {

    public static void main(String[] args) {
        SpringApplication.run(FileApplication.class, args);
    }
}

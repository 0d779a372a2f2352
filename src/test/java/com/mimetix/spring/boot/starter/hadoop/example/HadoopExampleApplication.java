/*
 * Boots a Spring context from the given arguments, takes the auto-configured HadoopTemplate and
 * passes the same arguments to the template's main, which the template test runs as an
 * upload-and-list demo.
 */
package com.mimetix.spring.boot.starter.hadoop.example;

import com.mimetix.spring.boot.starter.hadoop.api.HadoopTemplate;

import java.io.IOException;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 *
 * 示例应用：取自动配置的 HadoopTemplate，运行其 main
 */
@SpringBootApplication
public class HadoopExampleApplication {
    public static void main(String[] args) throws IOException {
        SpringApplication.run(HadoopExampleApplication.class, args).getBean(HadoopTemplate.class).main(args);
    }
}

/*
 * Checks the auto-configuration by building a fresh context for each run of a bare auto-configured
 * app. The template should carry the same bound HadoopProperties bean, and should carry none when
 * hadoop.enable is false. It should be left out when the user defines a HadoopTemplate, and the
 * home-dir setting should become a system property.
 */
package com.mimetix.spring.boot.starter.hadoop.boot;

import static org.assertj.core.api.Assertions.assertThat;

import com.mimetix.spring.boot.starter.hadoop.api.HadoopTemplate;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class HadoopAutoConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    @Configuration
    static class OwnTemplate {
        @Bean
        HadoopTemplate ownTemplate() {
            // The no-argument constructor gives a template with no properties, so it is clearly
            // distinct from the auto-configured one.
            return new HadoopTemplate();
        }
    }

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class);

    @Test
    void templateCarriesBoundPropertiesUnlessDisabledOrOwnBean() {
        runner.withPropertyValues("hadoop.default-fs=hdfs://localhost:9000", "hadoop.username=alice")
                .run(context -> {
                    HadoopProperties hp = context.getBean(HadoopTemplate.class).getHadoopProperties();
                    assertThat(hp).isSameAs(context.getBean(HadoopProperties.class));
                    assertThat(hp.getDefaultFS()).isEqualTo("hdfs://localhost:9000");
                    assertThat(hp.getUsername()).isEqualTo("alice");
                });
        runner.withPropertyValues("hadoop.enable=false", "hadoop.default-fs=hdfs://localhost:9000")
                .run(context -> assertThat(context.getBean(HadoopTemplate.class).getHadoopProperties()).isNull());
        runner.withUserConfiguration(OwnTemplate.class)
                .run(context -> assertThat(context.getBeansOfType(HadoopTemplate.class)).containsOnlyKeys("ownTemplate"));
    }

    @Test
    void homeDirBecomesSystemProperty() {
        try {
            runner.withPropertyValues("hadoop.hadoop-home-dir=/opt/hadoop")
                    .run(context -> assertThat(System.getProperty("hadoop.home.dir")).isEqualTo("/opt/hadoop"));
        } finally {
            // Clearing the property keeps it from leaking into other tests in the same JVM.
            System.clearProperty("hadoop.home.dir");
        }
    }
}

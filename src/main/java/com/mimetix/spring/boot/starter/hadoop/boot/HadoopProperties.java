/*
 * Holds the settings bound from hadoop.* keys, so hadoop.default-fs fills defaultFS through Spring
 * Boot's relaxed binding. enable starts true, and the other three stay null until they are
 * configured.
 */
package com.mimetix.spring.boot.starter.hadoop.boot;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 *
 * hadoop.* 配置项
 */
@ConfigurationProperties(prefix = "hadoop")
public class HadoopProperties {
    /** 是否启用 */
    private boolean enable = true;
    /** 默认文件系统地址，如 hdfs://localhost:9000 */
    private String defaultFS;
    /** 访问HDFS的用户名 */
    private String username;
    /** hadoop.home.dir */
    private String hadoopHomeDir;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getDefaultFS() {
        return defaultFS;
    }

    public void setDefaultFS(String defaultFS) {
        this.defaultFS = defaultFS;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getHadoopHomeDir() {
        return hadoopHomeDir;
    }

    public void setHadoopHomeDir(String hadoopHomeDir) {
        this.hadoopHomeDir = hadoopHomeDir;
    }
}

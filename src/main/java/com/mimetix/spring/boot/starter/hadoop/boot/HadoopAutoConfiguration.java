/*
 * Registers a HadoopTemplate bean, bound to HadoopProperties, when HadoopTemplate is on the
 * classpath and no other bean of that type exists. With enable set, the bean gets the properties.
 * Otherwise it gets none, so getFs fails until properties are set.
 */
package com.mimetix.spring.boot.starter.hadoop.boot;

import com.mimetix.spring.boot.starter.hadoop.api.HadoopTemplate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(HadoopProperties.class)
@ConditionalOnClass(HadoopTemplate.class)
public class HadoopAutoConfiguration {
    @Autowired
    private HadoopProperties hadoopProperties;

    @Bean
    @ConditionalOnMissingBean(HadoopTemplate.class)
    public HadoopTemplate hadoopTemplate()  {
        HadoopTemplate hadoopTemplate = null;
        if (hadoopProperties.isEnable()) {
            // Only null and "" are skipped here, so a whitespace-only value is still set. getFs
            // uses isBlank and skips such a value.
            if(hadoopProperties.getHadoopHomeDir()!=null && !"".equalsIgnoreCase(hadoopProperties.getHadoopHomeDir())){
            	System.setProperty("hadoop.home.dir", hadoopProperties.getHadoopHomeDir());  
            }
            hadoopTemplate = new HadoopTemplate(hadoopProperties);
        } else {
            // This template has null properties, so every operation fails until
            // setHadoopProperties is called.
            hadoopTemplate = new HadoopTemplate();
        }
        return hadoopTemplate;
    }
}

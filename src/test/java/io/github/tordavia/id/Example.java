/*
 * Spring Boot application for tests that registers a SnowflakeStartStopLifecycle on the context's
 * reactive Redis template with default options, then prints three ids when an
 * IdGeneratorInitCompleteEvent arrives.
 */
package io.github.tordavia.id;

import io.github.tordavia.id.event.IdGeneratorInitCompleteEvent;
import io.github.tordavia.id.snowflake.SnowflakeIdGeneratorOptions;
import io.github.tordavia.id.snowflake.SnowflakeStartStopLifecycle;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;

/**
 * 示例应用：初始化完成后打印三个id
 *
 */
@SpringBootApplication
public class Example {

    @Bean
    public SnowflakeStartStopLifecycle snowflakeStartStopLifecycle(ReactiveStringRedisTemplate template) {
        return new SnowflakeStartStopLifecycle(template, new SnowflakeIdGeneratorOptions());
    }

    @EventListener
    public void printIds(IdGeneratorInitCompleteEvent event) {
        for (int i = 0; i < 3; i++) {
            // IdHelper is static, so these ids come from whichever generator was set last.
            System.out.println(IdHelper.newLong());
        }
    }

    public static void main(String[] args) {
        // Closing as soon as run returns shuts the context down, so main exits instead of leaving
        // the application running.
        SpringApplication.run(Example.class, args).close();
    }
}

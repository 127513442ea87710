/*
 * Integration tests for SnowflakeStartStopLifecycle against a live Redis set of taken worker ids
 * stored under KEY. The whole class shares one Example context, and start builds further
 * lifecycles on its template. The tests check that an id is held while running and freed on close,
 * that a taken id gives way to another, that concurrent starts get different ids, and that a full
 * set makes start fail.
 */
package io.github.tordavia.id;

import static org.junit.jupiter.api.Assertions.*;

import io.github.tordavia.id.event.IdGeneratorInitCompleteEvent;
import io.github.tordavia.id.exception.IdGeneratorException;
import io.github.tordavia.id.snowflake.SnowflakeIdGeneratorOptions;
import io.github.tordavia.id.snowflake.SnowflakeStartStopLifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.ReactiveSetOperations;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;

/**
 * 雪花算法生命周期测试，连接真实Redis
 *
 */
class SnowflakeStartStopLifecycleTest {

    private static final String KEY = "snowflake:workerid:list";
    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void startExample() {
        context = SpringApplication.run(Example.class);
    }

    @AfterAll
    static void closeExample() {
        context.close();
    }

    private static ReactiveSetOperations<String, String> set(ConfigurableApplicationContext context) {
        return context.getBean(ReactiveStringRedisTemplate.class).opsForSet();
    }

    private static SnowflakeStartStopLifecycle start(SnowflakeIdGeneratorOptions options) {
        SnowflakeStartStopLifecycle lifecycle = new SnowflakeStartStopLifecycle(context.getBean(ReactiveStringRedisTemplate.class), options);
        // Fills any injected members of the lifecycle from the shared context, since the lifecycle
        // is built outside the container.
        context.getAutowireCapableBeanFactory().autowireBean(lifecycle);
        lifecycle.start();
        return lifecycle;
    }

    @Test
    void startTakesAWorkerIdAndStopGivesItBack() {
        List<Object> events = new ArrayList<>();
        SpringApplication application = new SpringApplication(Example.class);
        application.addListeners(ApplicationListener.forPayload(events::add));
        ConfigurableApplicationContext example = application.run();
        // The default widths put the worker id in bits 6 to 11, so >> 6 & 63 extracts it; for id
        // 4098373 this gives 64037 & 63 = 37.
        String workerId = String.valueOf(IdHelper.newLong() >> 6 & 63);
        assertTrue(set(example).isMember(KEY, workerId).block());
        // forPayload receives only objects published as payloads, so the init event must be the
        // first of those.
        assertInstanceOf(IdGeneratorInitCompleteEvent.class, events.get(0));
        example.close();
        // Checked through the shared context, because the application that held the id is now
        // closed.
        assertFalse(set(context).isMember(KEY, workerId).block());
    }

    @Test
    void startTakesTheNextFreeWorkerIdAndFailsWhenNoneIsFree() {
        set(context).add(KEY, "62").block();
        SnowflakeIdGeneratorOptions options = new SnowflakeIdGeneratorOptions();
        options.setWorkerId((short) 62);
        // With 62 already in the set, the lifecycle takes 63 and writes it back into options; stop
        // runs before the cleanup and the assertion.
        start(options).stop();
        set(context).remove(KEY, "62").block();
        assertEquals((short) 63, options.getWorkerId());

        List<SnowflakeIdGeneratorOptions> all = Stream.generate(SnowflakeIdGeneratorOptions::new).limit(8).toList();
        all.forEach(o -> o.setWorkerId((short) 10));
        // Eight lifecycles that all ask for 10 start in parallel; eight distinct ids afterwards
        // shows that no id was handed out twice.
        all.parallelStream().map(SnowflakeStartStopLifecycleTest::start).toList().forEach(SnowflakeStartStopLifecycle::stop);
        assertEquals(8, all.stream().map(SnowflakeIdGeneratorOptions::getWorkerId).distinct().count());

        List<String> added = new ArrayList<>();
        for (int i = 0; i <= 63; i++) {
            // add returns 1 only for a member it newly inserts, so the cleanup removes just the
            // ids this loop took.
            if (set(context).add(KEY, String.valueOf(i)).block() == 1) {
                added.add(String.valueOf(i));
            }
        }
        Exception e = assertThrows(IdGeneratorException.class, () -> start(new SnowflakeIdGeneratorOptions()));
        set(context).remove(KEY, added.toArray()).block();
        assertEquals("雪花算法初始化失败！机器id已用完！", e.getMessage());
    }
}

/*
 * One generator with worker id 37 is shared by four parallel threads, and each id must rise within
 * its thread, never repeat across threads and carry 37 in bits 6 to 11.
 */
package io.github.tordavia.id.snowflake;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * 雪花算法ID生成器测试
 *
 */
class SnowflakeIdGeneratorTest {

    @Test
    void idsFromSeveralThreadsAreUniqueIncreasingAndCarryTheWorkerId() {
        SnowflakeIdGeneratorOptions options = new SnowflakeIdGeneratorOptions();
        options.setWorkerId((short) 37);
        SnowflakeIdGenerator generator = new SnowflakeIdGenerator(options);
        Set<Long> ids = ConcurrentHashMap.newKeySet();
        IntStream.range(0, 4).parallel().forEach(thread -> {
            long last = -1;
            for (int i = 0; i < 2000; i++) {
                long id = generator.newLong();
                // ids.add returns false on a duplicate, which fails the assertion.
                assertTrue(id > last && ids.add(id) && (id >> 6 & 63) == 37);
                last = id;
            }
        });
    }
}

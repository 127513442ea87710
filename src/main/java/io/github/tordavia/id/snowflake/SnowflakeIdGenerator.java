/*
 * Packs the milliseconds since baseTime, the worker id and a per-millisecond sequence into one
 * long, with bit widths taken from the options. newLong is synchronized because lastTime and
 * sequence are shared between calls. It reuses lastTime whenever the clock has not moved past it,
 * so ids keep increasing.
 */
package io.github.tordavia.id.snowflake;

import io.github.tordavia.id.IdGenerator;

/**
 * 雪花算法ID生成器：时间戳 | 机器id | 序列号
 *
 */
public class SnowflakeIdGenerator implements IdGenerator {

    private final long baseTime;
    private final long workerId;
    private final int seqBitLength;
    private final int workerIdBitLength;

    private long lastTime = -1;
    private long sequence;

    public SnowflakeIdGenerator(SnowflakeIdGeneratorOptions options) {
        baseTime = options.getBaseTime();
        workerId = options.getWorkerId();
        seqBitLength = options.getSeqBitLength();
        workerIdBitLength = options.getWorkerIdBitLength();
    }

    @Override
    public synchronized long newLong() {
        long time = System.currentTimeMillis() - baseTime;
        if (time > lastTime) {
            sequence = 0;
        } else if (sequence < (1L << seqBitLength) - 1) {
            // 同一毫秒内，或时钟回拨时，在上一毫秒上继续计数
            time = lastTime;
            sequence++;
        } else {
            // 序列号用完，等待下一毫秒
            while (time <= lastTime) {
                time = System.currentTimeMillis() - baseTime;
            }
            sequence = 0;
        }
        lastTime = time;
        // With 6-bit widths, time 1000, worker 37 and sequence 5 give ((1000<<6|37)<<6)|5 =
        // 4098373.
        return (time << workerIdBitLength | workerId) << seqBitLength | sequence;
    }
}

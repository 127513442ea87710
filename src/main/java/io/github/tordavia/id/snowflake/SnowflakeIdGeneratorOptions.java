/*
 * Settings read once by the SnowflakeIdGenerator constructor. Both bit widths are fixed at 6 with
 * no setters, and baseTime defaults to 0, so time counts from the Unix epoch unless it is set.
 */
package io.github.tordavia.id.snowflake;

/**
 * 雪花算法参数
 *
 */
public class SnowflakeIdGeneratorOptions {

    // 机器id，为空时由SnowflakeStartStopLifecycle启动时随机选取
    private Short workerId;

    /**
     * Six bits give worker ids 0 to 63.
     */
    private int workerIdBitLength = 6;

    private int seqBitLength = 6;

    private long baseTime;

    public Short getWorkerId() {
        return workerId;
    }

    public void setWorkerId(Short workerId) {
        this.workerId = workerId;
    }

    public int getWorkerIdBitLength() {
        return workerIdBitLength;
    }

    public int getSeqBitLength() {
        return seqBitLength;
    }

    public long getBaseTime() {
        return baseTime;
    }

    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
    }
}

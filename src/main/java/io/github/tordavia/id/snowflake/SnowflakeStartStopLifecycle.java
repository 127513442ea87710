package io.github.tordavia.id.snowflake;

import io.github.tordavia.id.IdHelper;
import io.github.tordavia.id.event.IdGeneratorInitCompleteEvent;
import io.github.tordavia.id.exception.IdGeneratorException;

import jakarta.annotation.Resource;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.SmartLifecycle;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;

/**
 * 启动雪花算法，从Redis中分配机器id，停止时释放机器id
 *
 */
public class SnowflakeStartStopLifecycle implements SmartLifecycle {

    private static final Logger log = LoggerFactory.getLogger(SnowflakeStartStopLifecycle.class);
    private final AtomicBoolean running = new AtomicBoolean(false);

    private final ReactiveStringRedisTemplate reactiveStringRedisTemplate;
    private final SnowflakeIdGeneratorOptions options;

    @Resource
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * All instances share this one set of claimed worker ids.
     */
    private static final String SNOWFLAKE_WORKERID_LIST_KEY="snowflake:workerid:list";

    public SnowflakeStartStopLifecycle(ReactiveStringRedisTemplate reactiveStringRedisTemplate, SnowflakeIdGeneratorOptions options) {
        this.reactiveStringRedisTemplate = reactiveStringRedisTemplate;
        this.options = options;
    }

    private void setWorkerIdFromRedis(Short workerId, int maxWorkerIdNumber) throws Exception {
        if (workerId==null||workerId<0||workerId>maxWorkerIdNumber){
            // A random start in 0..49 spreads instances that start together over different ids. If
            // it exceeds the maximum, the first loop is skipped and the full scan below runs.
            workerId = (short) ThreadLocalRandom.current().nextInt(0, 50);
        }
        for (; workerId <= maxWorkerIdNumber; workerId++) {
            // SADD returns 1 only when this call newly added the id; 0 means another instance
            // already holds it, so only a 1 claims the id.
            if (Long.valueOf(1).equals(reactiveStringRedisTemplate.opsForSet().add(SNOWFLAKE_WORKERID_LIST_KEY,workerId.toString()).block())) {
                options.setWorkerId(workerId);
                return;
            }
        }
        // The second pass starts from 0 to cover ids below the start point. Ids already tried
        // simply return 0 again.
        for (int i=0;i<=maxWorkerIdNumber;i++){
            if (Long.valueOf(1).equals(reactiveStringRedisTemplate.opsForSet().add(SNOWFLAKE_WORKERID_LIST_KEY,String.valueOf(i)).block())){
                options.setWorkerId((short)i);
                return;
            }
        }
        throw new Exception("机器id已用完！");
    }

    /**
     * Start the component.
     * The component will have already been initialized when this method is called
     * with a context whose lifecycle phase has a value
     * higher than 0. The startPhase value for any component that does not have a
     * self-managed "running" state will be the same default as that for the
     * context's initial "running" state (0). In that case, the initial state will
     * already have been "running" (if "autoStartup" is true), but in all other
     * cases it is necessary for a Spring ApplicationContext to invoke this method
     * since the initial Lifecycle state would otherwise be "not running".
     *
     * @see #isRunning()
     */
    @Override
    public void start() {
        try {
            // The maximum id is 2^bits - 1; for example, 6 bits gives 63.
            setWorkerIdFromRedis(options.getWorkerId(),(1 << options.getWorkerIdBitLength()) - 1);
        } catch (Exception e) {
            running.compareAndSet(true,false);
            throw new IdGeneratorException("雪花算法初始化失败！"+e.getMessage());
        }
        // This overrides any base time already set on the options.
        options.setBaseTime(1657209600000L);
        IdHelper.setIdGenerator(new SnowflakeIdGenerator(options));
        log.info("雪花算法生成器初始化完成，机器id：{}",options.getWorkerId());
        running.compareAndSet(false,true);
        // The event is published last, so listeners find IdHelper already set.
        applicationEventPublisher.publishEvent(new IdGeneratorInitCompleteEvent());
    }

    /**
     * Stop the component and release its worker id in Redis.
     */
    @Override
    public void stop() {
        // The id must be removed in the same decimal string form it was added in, or it stays
        // claimed.
        reactiveStringRedisTemplate.opsForSet().remove(SNOWFLAKE_WORKERID_LIST_KEY,String.valueOf(options.getWorkerId())).block();
        if (log.isInfoEnabled()) {
            log.info("雪花算法移除机器id：{}",options.getWorkerId());
        }
        running.compareAndSet(true,false);
    }

    /**
     * Check whether this component is currently running.
     * <p>In the case of a container, this will return {@code true} only if <i>all</i>
     * components that apply are currently running.
     *
     * @return whether the component is currently running
     */
    @Override
    public boolean isRunning() {
        return running.get();
    }
}

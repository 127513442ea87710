package io.github.tordavia.id;

import io.github.tordavia.id.exception.IdGeneratorException;

/**
 * ID生成器接口
 *
 */
public interface IdGenerator {

    /**
     * 获取一个long类型的Id
     *
     * @return long
     * @throws IdGeneratorException 生成Id异常
     */
    long newLong() throws IdGeneratorException;

}

/*
 * Static holder whose newLong delegates to the generator set last; calls before setIdGenerator
 * throw NullPointerException.
 */
package io.github.tordavia.id;

/**
 * ID生成帮助类，持有当前的ID生成器
 *
 */
public class IdHelper {

    private static volatile IdGenerator idGenerator;

    public static void setIdGenerator(IdGenerator generator) {
        idGenerator = generator;
    }

    public static long newLong() {
        return idGenerator.newLong();
    }
}

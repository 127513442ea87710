/*
 * Unchecked exception that holds only a message, so callers need not declare it.
 */
package io.github.tordavia.id.exception;

/**
 * ID生成异常
 *
 */
public class IdGeneratorException extends RuntimeException {

    public IdGeneratorException(String message) {
        super(message);
    }
}

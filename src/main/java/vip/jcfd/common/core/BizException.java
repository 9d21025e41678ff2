/*
 * Unchecked exception carrying a business error message as its only content.
 */
package vip.jcfd.common.core;

/**
 * 业务异常
 */
public class BizException extends RuntimeException {

    public BizException(String message) {
        super(message);
    }
}

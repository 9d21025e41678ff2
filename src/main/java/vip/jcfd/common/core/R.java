package vip.jcfd.common.core;

/**
 * 统一响应
 *
 * @param code    状态码
 * @param message 消息
 * @param data    数据
 */
public record R<T>(int code, String message, T data) {

    public static <T> R<T> success(T data) {
        return new R<>(200, "成功", data);
    }

    public static <T> R<T> serverError(String message) {
        return new R<>(500, message, null);
    }
}

// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.api;

/** Answer of a web API: success flag, message and data. */
public class ApiResult {

    private boolean success;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ApiResult(success=" + success + ", message=" + message + ", data=" + data + ")";
    }
}

/*
 * An immutable value holding a token, a numeric code and a cost time in whatever unit its creator
 * passes, with getters and a toString that prints all three for logging.
 */
package aai.security;

public class AliFGTokenResult {


    public AliFGTokenResult(String token, int code, int costTime) {
        this.token = token;
        this.code = code;
        this.costTime = costTime;
    }


    public final String token;
    public final int code;
    public final int costTime;


    /**
     * 获取Token
     */
    public String getToken() {
        return token;
    }

    public int getCode() {
        return code;
    }

    public int getCostTime() {
        return costTime;
    }

    @Override
    public String toString() {
        return "AliFGTokenResult{" +
                "token='" + token + '\'' +
                ", code=" + code +
                ", costTime=" + costTime +
                '}';
    }
}

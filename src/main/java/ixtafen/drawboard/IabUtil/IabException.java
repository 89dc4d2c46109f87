/*
 * An exception that carries an IabResult. Constructors taking a code and a message build that
 * result first, and the result's composed message becomes the exception message, with an optional
 * cause.
 */
package ixtafen.drawboard.IabUtil;

/**
 * 表示应用内支付操作中出现的异常。
 */
public class IabException extends Exception {
    IabResult result;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** 返回此异常对应的结果 */
    public IabResult getResult() {
        return result;
    }
}

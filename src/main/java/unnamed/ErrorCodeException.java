/*
 * Checked exception that carries a message and an integer error code in public fields; the
 * no-argument constructor leaves the message null and the code 0.
 */
package unnamed;

public class ErrorCodeException extends Exception
{

    public ErrorCodeException()
    {
        message = null;
        code = 0;
    }

    public ErrorCodeException(String s, int i)
    {
        message = s;
        code = i;
    }

    public String getMessage()
    {
        return message;
    }

    public int getCode()
    {
        return code;
    }

    public String toString()
    {
        return new StringBuffer("hob.htlc.JHLTCexception: ").append(message).append(" Error code: ").append(code).
          toString();
    }

    public String message;
    public int code;
}

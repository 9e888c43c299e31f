/*
 * A result is either a Success holding data or an Error holding the IOException behind it.
 * toString prints whichever it is, and a plain Result prints an empty string.
 */
package app.update;

import java.io.IOException;

public class Result<TYP> {
    public static final class Success<TYP> extends Result {
        public TYP data;

        public Success(TYP data) {
            this.data = data;
        }
    }

    public static final class Error extends Result {
        public Exception exception;

        public Error(IOException error) {
            this.exception = error;
        }
    }

    @Override
    public final String toString() {
        if(this instanceof Success) {
            return "Success[data=" + ((Success) this).data.toString() + "]";
        } else {
            return this instanceof Error
                    ? "Error[exception=" + ((Error) this).exception.toString() + "]"
                    : "";
        }
    }
}

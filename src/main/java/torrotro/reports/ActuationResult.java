/*
 * Models the outcome of an actuation as an ActuationResult. Four shared singletons (TERMINATED,
 * OK, SUCCESS, SKIPPED) stand for results without details, while the FailedAssertion subclasses
 * AssertionError and AssertionFail carry a message for errors and value mismatches. Callers check
 * isOk or notOk, read getType for the RESULT category and read getMessage for text. The static
 * error and fail factories build the failure objects. Among the detail-free results only
 * TERMINATED reports false from isOk; the other three report true.
 */
package torrotro.reports;

import java.util.Arrays;
import java.util.Objects;

public abstract class ActuationResult {
    /** Represents the result of running an assertion (AssertThat). */
    public enum RESULT {OK, SUCCESS, FAIL, ERROR, TERMINATED, SKIP ;
        /**
         * Compares name with each constant's name while ignoring case, so "fail" and "Fail" both
         * give FAIL. An unknown name throws IllegalArgumentException, and a null name throws
         * NullPointerException from equalsIgnoreCase. Strings such as "Actuation:PASS" are not
         * constant names and are rejected.
         */
        public static RESULT getEnum(String name) {
            return Arrays.stream(values())
                    .filter(e -> name.equalsIgnoreCase(e.toString()))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(name + " is not valid result"));
        }
    }


    public static final ActuationResult TERMINATED = new ActuationResult() {

        @Override
        public boolean isOk() {
            // A terminated run is the only detail-free result that counts as not ok.
            return false;
        }

        @Override
        public RESULT getType() {
            return RESULT.TERMINATED;
        }

        public String toString() {
            return "Actuation:Terminated";
        }
    };

    public static final ActuationResult OK = new ActuationResult() {

        @Override
        public boolean isOk() {
            return true;
        }

        @Override
        public RESULT getType() {
            return RESULT.OK;
        }

        public String toString() {
            return "Actuation:OK";
        }
    };

    /**
     * Its type is SUCCESS but its text reads PASS, so getMessage returns "Actuation:PASS".
     */
    public static final ActuationResult SUCCESS = new ActuationResult() {

        @Override
        public boolean isOk() {
            return true;
        }


        @Override
        public RESULT getType() {
            return RESULT.SUCCESS;
        }

        public String toString() {
            return "Actuation:PASS";
        }
    };

    public static final ActuationResult SKIPPED = new ActuationResult() {

        @Override
        public boolean isOk() {
            return true;
        }

        @Override
        public RESULT getType() {
            return RESULT.SKIP;
        }

        public String toString() {
            return "Actuation:SKIP";
        }
    };



    /**
     * Inside this class AssertionError means the nested type below, not java.lang.AssertionError;
     * its message is taken from exception.getMessage().
     */
    public static AssertionError error(Exception exception) {
        return new AssertionError(exception);
    }

    public static AssertionError error(Exception exception, String message) {
        return new AssertionError(exception, message);
    }

    public static AssertionFail fail(String message) {
        return new AssertionFail(message);
    }

    public static AssertionFail fail(Object expected, Object actual) {
        return new AssertionFail(expected, actual);
    }

    public abstract boolean isOk();

    public boolean notOk() {
        return !isOk();
    }

    /**
     * Returns toString for the singletons; FailedAssertion overrides it to return the stored
     * message instead.
     */
    public String getMessage() {
        return toString();
    }

    public abstract RESULT getType();

    /**
     * Base for results that carry a message; isOk is fixed at false, and subclasses supply getType
     * and their own toString.
     */
    public static abstract class FailedAssertion extends ActuationResult {

        public FailedAssertion(String message) {
            this.message = message;
        }

        @Override
        public boolean isOk() {
            return false;
        }


        private final String message;

        @Override
        public String getMessage() {
            return message;
        }
    }

    public static class AssertionError extends FailedAssertion {
        Exception exception;


        public AssertionError(Exception exception) {
            // The exception must be non-null here; its message may be null, and it then becomes
            // this result's message.
            super(exception.getMessage());
            this.exception = exception;
        }

        public AssertionError(Exception exception, String message) {
            super(message);
            this.exception = exception;
        }

        public String toString() {
            return "[Error: " + getMessage() + "]";
        }


        @Override
        public boolean equals(Object obj) {
            // Equal when obj is this, or when obj has exactly the same class and an equal message
            // (two null messages count as equal). The wrapped exception is ignored, which matches
            // hashCode, since it also uses only the message.
            if (obj == null || !(obj == this || (obj.getClass().equals(getClass())
                    && Objects.equals(((AssertionError) obj).getMessage(), getMessage()))))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 37 * Objects.hashCode(getMessage());
        }

        @Override
        public ActuationResult.RESULT getType() {
            return RESULT.ERROR;
        }

        public Exception getException() {
            return exception;
        }
    }

    /** Represents a value error */
    public static class AssertionFail extends FailedAssertion {
        private final Object expected;
        private final Object actual;

        /**
         * Message-only failure: expected and actual stay null, so it equals another message-only
         * fail with the same text.
         */
        public AssertionFail(String message) {
            super(message);
            this.actual = null;
            this.expected = null;
        }

        public AssertionFail(Object anExpected, Object anActual) {
            // For fail(3, 4) the message becomes "Expected: '3', Actual:'4'", and toString wraps
            // it as "[AssertionFail: Expected: '3', Actual:'4']".
            super("Expected: '" + anExpected + "', Actual:'" + anActual + "'");
            expected = anExpected;
            actual = anActual;
        }

        public Object getExpected() {
            return expected;
        }

        public Object getActual() {
            return actual;
        }

        public String toString() {
            return "[AssertionFail: " + getMessage() +"]";
        }


        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (obj == this)
                return true;
            // The classes must match exactly, so a subclass instance never equals a plain
            // AssertionFail; expected, actual and message must all match via Objects.equals.
            if (obj.getClass() == this.getClass()) {
                AssertionFail other = (AssertionFail) obj;
                if (Objects.equals(other.getActual(), this.getActual())
                        && Objects.equals(other.getExpected(), this.getExpected())
                        && Objects.equals(other.getMessage(), this.getMessage()))
                    return true;
                else
                    return false;
            } else
                return false;
        }

        @Override
        public int hashCode() {
            return 31 * Objects.hash(getExpected(), getActual(), getMessage());
        }

        @Override
        public ActuationResult.RESULT getType() {
            return RESULT.FAIL;
        }
    }

}

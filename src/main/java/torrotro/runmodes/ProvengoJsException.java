/*
 * Exception subtype whose two constructors pass a message, and optionally a cause, to
 * TorrotroException.
 */
package torrotro.runmodes;

import torrotro.TorrotroException;

public class ProvengoJsException extends TorrotroException {
   public ProvengoJsException(String message) {
      super(message);
   }

   public ProvengoJsException(String message, Throwable cause) {
      super(message, cause);
   }
}

/*
 * A FaspManagerException subtype whose constructors are package-private, so only classes in this
 * package can create one, with or without a message and a cause.
 */
package com.valrinex.faspmanager;

public class ControlException extends FaspManagerException {
    private static final long serialVersionUID = 8404006596540855828L;
    
    ControlException() {
        super();
    }

    ControlException(String msg) {
        super(msg);
    }

    ControlException(String msg, Throwable t) {
        super(msg, t);
    }

    ControlException(Throwable t) {
        super(t);
    }
}

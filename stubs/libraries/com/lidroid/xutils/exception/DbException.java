// Stand-in for xUtils' DbException: the checked exception every DbUtils failure surfaces as.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

    public DbException(Throwable cause) {
        super(cause);
    }
}

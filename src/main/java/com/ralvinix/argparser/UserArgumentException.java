/*
 * Checked error for bad command-line input; Options prints its message to the user.
 */
package com.ralvinix.argparser;

public class UserArgumentException extends Exception {
    public UserArgumentException(String message) {
        super(message);
    }
}

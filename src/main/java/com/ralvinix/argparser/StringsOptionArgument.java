/*
 * Option argument that hands the user's text on unchanged, as a String.
 */
package com.ralvinix.argparser;

public class StringsOptionArgument extends OptionArgument {
    private StringsOptionArgument(String name) {
        super(name);
    }

    public static StringsOptionArgument expectingStringsCalled(String name) {
        return new StringsOptionArgument(name);
    }

    @Override
    Object valueOf(String userInput) {
        return userInput;
    }
}

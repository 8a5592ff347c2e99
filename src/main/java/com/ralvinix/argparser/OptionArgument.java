/*
 * Base for typed option values: subclasses turn text into a value and may rewrite help text.
 */
package com.ralvinix.argparser;

public abstract class OptionArgument {
    final String name;

    OptionArgument(String name) {
        this.name = name;
    }

    abstract Object valueOf(String userInput) throws UserArgumentException;

    String describe(String help) {
        return help;
    }
}

/*
 * One command-line flag, built by chaining setters that each return the same instance. Options
 * reads its package-private fields when parsing and when printing usage.
 */
package com.ralvinix.argparser;

import java.util.function.Predicate;

public class Option {
    String shortName;
    String help = "";
    OptionArgument argument = null;
    /**
     * Options calls this with the parsed value, or with null when the option takes no argument.
     * Returning false stops parsing.
     */
    Predicate<Object> handler;
    boolean required = false;
    /**
     * A unique option given twice is refused. Other options may repeat, and their handler runs
     * each time.
     */
    boolean unique = false;

    public Option withShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public Option withHelp(String help) {
        this.help = help;
        return this;
    }

    public Option withArgument(OptionArgument argument) {
        this.argument = argument;
        return this;
    }

    public Option handledBy(Predicate<Object> handler) {
        this.handler = handler;
        return this;
    }

    public Option required() {
        required = true;
        return this;
    }

    public Option notRequired() {
        required = false;
        return this;
    }

    public Option unique() {
        unique = true;
        return this;
    }

    String usage() {
        String argumentName = argument == null ? "" : " <" + argument.name + ">";
        // The argument may rewrite the help text, as EnumOptionArgument does with %B.
        String help = argument == null ? this.help : argument.describe(this.help);
        return "  -" + shortName + argumentName + (required ? " (required)" : "") + ": " + help;
    }
}

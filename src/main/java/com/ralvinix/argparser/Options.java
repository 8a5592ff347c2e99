/*
 * Keeps one program's options in the order they were added and checks an argument array against
 * them. Each option's handler is called as soon as that option's value is read. A refusal comes up
 * as UserArgumentException, which the public entry prints to stderr followed by one usage line per
 * option, and then returns false.
 */
package com.ralvinix.argparser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Options {
    private final String programName;
    private final List<Option> options = new ArrayList<>();

    private Options(String programName) {
        this.programName = programName;
    }

    public static Options forProgram(String programName) {
        return new Options(programName);
    }

    public Options with(Option option) {
        options.add(option);
        return this;
    }

    public boolean parseAndValidateUserInput(String[] args) throws UserArgumentException {
        try {
            return parse(args);
        }
        catch (UserArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println("usage: " + programName + " [options]");
            for (Option option : options) {
                System.err.println(option.usage());
            }
            return false;
        }
    }

    private boolean parse(String[] args) throws UserArgumentException {
        Set<Option> given = new HashSet<>();
        for (int eachArg = 0; eachArg < args.length; ++eachArg) {
            String name = args[eachArg];
            // The first option added with a matching short name wins.
            Option option = options.stream().filter(o -> name.equals("-" + o.shortName)).findFirst()
                    .orElseThrow(() -> new UserArgumentException("unknown option: " + name));
            // The set records every option given, unique or not. So repeats of other options pass,
            // and the required check below sees them.
            if (!given.add(option) && option.unique) {
                throw new UserArgumentException("option " + name + " is given more than once");
            }
            Object value = null;
            if (option.argument != null) {
                // Moving the index here makes the loop skip the value this option consumes. If the
                // flag was the last element there is no value, and it is refused.
                if (++eachArg == args.length) {
                    throw new UserArgumentException("option " + name + " expects a " + option.argument.name);
                }
                value = option.argument.valueOf(args[eachArg]);
            }
            // A handler returning false ends parsing at once with false, before the required check
            // runs.
            if (!option.handler.test(value)) {
                return false;
            }
        }
        for (Option option : options) {
            if (option.required && !given.contains(option)) {
                throw new UserArgumentException("option -" + option.shortName + " is required");
            }
        }
        return true;
    }
}

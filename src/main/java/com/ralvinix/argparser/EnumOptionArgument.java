/*
 * Option argument that accepts any constant of a given enum, matched without regard to case, and
 * lists the constants in help text.
 */
package com.ralvinix.argparser;

import java.util.Arrays;
import java.util.stream.Collectors;

public class EnumOptionArgument<E extends Enum<E>> extends OptionArgument {
    private final Class<E> values;

    private EnumOptionArgument(String name, Class<E> values) {
        super(name);
        this.values = values;
    }

    public static <E extends Enum<E>> EnumOptionArgument<E> oneOfCalled(String name, Class<E> values) {
        return new EnumOptionArgument<>(name, values);
    }

    @Override
    Object valueOf(String userInput) throws UserArgumentException {
        for (E value : values.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(userInput)) {
                return value;
            }
        }
        // For an argument called type with constants simulator and hardware, input foo gives: type
        // must be one of simulator|hardware, not 'foo'.
        throw new UserArgumentException(name + " must be one of " + describe("%B") + ", not '" + userInput + "'");
    }

    @Override
    String describe(String help) {
        // Each %B in the help becomes the constant names joined by |, in declaration order.
        return help.replace("%B", Arrays.stream(values.getEnumConstants()).map(Enum::name).collect(Collectors.joining("|")));
    }
}

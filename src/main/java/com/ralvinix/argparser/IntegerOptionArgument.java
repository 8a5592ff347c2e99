/*
 * Option argument that parses the user's text as a decimal int.
 */
package com.ralvinix.argparser;

public class IntegerOptionArgument extends OptionArgument {
    private IntegerOptionArgument(String name) {
        super(name);
    }

    public static IntegerOptionArgument expectingIntegerCalled(String name) {
        return new IntegerOptionArgument(name);
    }

    @Override
    Object valueOf(String userInput) throws UserArgumentException {
        try {
            return Integer.parseInt(userInput);
        }
        catch (NumberFormatException e) {
            // Text that is not an int, including numbers beyond the int range, becomes a message
            // such as: NAME must be an integer, not 'abc'.
            throw new UserArgumentException(name + " must be an integer, not '" + userInput + "'");
        }
    }
}

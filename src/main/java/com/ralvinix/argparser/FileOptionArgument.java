/*
 * Option argument whose value is the user's text as a Path. Whether the file exists is not checked
 * here.
 */
package com.ralvinix.argparser;

import java.nio.file.Path;

public class FileOptionArgument extends OptionArgument {
    private FileOptionArgument(String name) {
        super(name);
    }

    public static FileOptionArgument expectingAFileCalled(String name) {
        return new FileOptionArgument(name);
    }

    @Override
    Object valueOf(String userInput) {
        return Path.of(userInput);
    }
}

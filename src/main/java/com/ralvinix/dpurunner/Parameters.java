/*
 * Parses the dpurunner command line into one set of run settings. Each instance builds its Options
 * table when its fields are initialized, binding every option to a setter that stores the parsed
 * argument in a field of this instance. fetchFrom runs the parser and returns the instance only
 * when parsing and validation succeed, and null otherwise. Defaults come from the DPU target
 * definition and the service properties and also appear in the help text. Only program is marked
 * required, and every option is marked unique.
 */
package com.ralvinix.dpurunner;

import com.ralvinix.argparser.EnumOptionArgument;
import com.ralvinix.argparser.FileOptionArgument;
import com.ralvinix.argparser.IntegerOptionArgument;
import com.ralvinix.argparser.Option;
import com.ralvinix.argparser.Options;
import com.ralvinix.argparser.StringsOptionArgument;
import com.ralvinix.argparser.UserArgumentException;
import com.ralvinix.properties.DpuLogging;
import com.ralvinix.properties.DpuServiceProperties;
import com.ralvinix.properties.DpuTargetDefinition;
import com.ralvinix.properties.DpuType;

import java.nio.file.Path;

public class Parameters {
    /**
     * Shared by all instances; supplies the default DPU type and the profile named in the help
     * text.
     */
    private static final DpuTargetDefinition dpuTargetDefinition = DpuTargetDefinition.forAServiceClient("");

    /**
     * Field initializers run in textual order, so these defaults are set before the options
     * initializer below copies dpuType, serviceHost and servicePort into help strings.
     */
    private DpuType dpuType = dpuTargetDefinition.targetType();
    private String dpuProfile = "";
    private String serviceHost = DpuServiceProperties.serviceServerHost();
    private int servicePort = DpuServiceProperties.httpServerPort();
    /**
     * A null path means the option was not given; Main loads an MRAM image or writes MRAM output
     * only when the matching path is non-null.
     */
    private Path binaryFile = null;
    private Path mramImageFile = null;
    private Path mramOutputFile = null;
    private boolean logging = false;
    private boolean debugMode = false;

    /**
     * Handlers are method references on this instance, so parsing writes straight into this
     * object's fields.
     */
    private Options options = Options.forProgram("dpurunner")
            .with(new Option()
                    .withShortName("type")
                    .withHelp("specifies the type of DPU to connect to (%B) - default: " + dpuType.toString())
                    .withArgument(EnumOptionArgument.oneOfCalled("type", DpuType.class))
                    .handledBy(this::setDpuType)
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("profile")
                    .withHelp("specifies the profile of the DPU - default: " + dpuTargetDefinition.targetProfile())
                    .withArgument(StringsOptionArgument.expectingStringsCalled("profile"))
                    .handledBy(this::setDpuProfile)
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("host-address")
                    .withHelp("specifies the dpuservice address - default: " + serviceHost)
                    .withArgument(StringsOptionArgument.expectingStringsCalled("host address"))
                    .handledBy(this::setServiceHost)
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("host-port")
                    .withHelp("specifies the dpuservice port - default: " + servicePort)
                    .withArgument(IntegerOptionArgument.expectingIntegerCalled("host port"))
                    .handledBy(this::setServicePort)
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("program")
                    .withHelp("specifies the dpu program file")
                    .withArgument(FileOptionArgument.expectingAFileCalled("program"))
                    .handledBy(this::setBinaryFile)
                    .required()
                    .unique())
            .with(new Option()
                    .withShortName("mram-image")
                    .withHelp("specifies the initial mram image file")
                    .withArgument(FileOptionArgument.expectingAFileCalled("mram image"))
                    .handledBy(this::setMramImageFile)
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("mram-output")
                    .withHelp("specifies the output mram file")
                    .withArgument(FileOptionArgument.expectingAFileCalled("mram output"))
                    .handledBy(this::setMramOutputFile)
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("logging")
                    .withHelp("specifies the logging method")
                    .withArgument(EnumOptionArgument.oneOfCalled("logging", DpuLogging.class))
                    .handledBy(this::setLogging)
                    .notRequired()
                    .unique())
            .with(new Option()
                    .withShortName("debug")
                    .withHelp("enable dpu debug procedure")
                    .handledBy(this::setDebugMode)
                    .notRequired()
                    .unique())

            ;

    /**
     * Each setter casts the parsed argument to the type that its option's argument parser
     * produces, and returns true to accept it.
     */
    @SuppressWarnings("unchecked")
    private <T> boolean setDpuType (T userArgument)
    {
        dpuType = (DpuType) userArgument;
        return true;
    }

    @SuppressWarnings("unchecked")
    private <T> boolean setDpuProfile (T userArgument) {
        dpuProfile = (String) userArgument;
        return true;
    }

    @SuppressWarnings("unchecked")
    private <T> boolean setServiceHost (T userArgument) {
        serviceHost = (String) userArgument;
        return true;
    }


    @SuppressWarnings("unchecked")
    private <T> boolean setServicePort (T userArgument) {
        // The cast from the generic value unboxes the Integer produced by the integer argument
        // parser.
        servicePort = (int) userArgument;
        return true;
    }


    @SuppressWarnings("unchecked")
    private <T> boolean setBinaryFile (T userArgument) {
        binaryFile = (Path) userArgument;
        return true;
    }


    @SuppressWarnings("unchecked")
    private <T> boolean setMramImageFile (T userArgument) {
        mramImageFile = (Path) userArgument;
        return true;
    }


    @SuppressWarnings("unchecked")
    private <T> boolean setMramOutputFile (T userArgument) {
        mramOutputFile = (Path) userArgument;
        return true;
    }


    /**
     * The chosen logging method is not stored; giving the option with any value only turns logging
     * on.
     */
    private <T> boolean setLogging (T userArgument) {
        logging = true;
        return true;
    }


    /**
     * The debug option takes no argument, so its presence alone enables debug mode.
     */
    private <T> boolean setDebugMode (T userArgument) {
        debugMode = true;
        return true;
    }

    public DpuType getDpuType() {
        return dpuType;
    }


    public String getDpuProfile() {
        return dpuProfile;
    }


    public String getServiceHost() {
        return serviceHost;
    }


    public int getServicePort() {
        return servicePort;
    }


    public Path getBinaryFile() {
        return binaryFile;
    }


    public Path getMramImageFile() {
        return mramImageFile;
    }


    public Path getMramOutputFile() {
        return mramOutputFile;
    }


    /**
     * True only if the logging option was given.
     */
    public boolean getLogging() {
        return logging;
    }


    public boolean isDebugMode() {
        return debugMode;
    }


    /**
     * Returns null when parseAndValidateUserInput returns false. Argument errors may instead
     * propagate as UserArgumentException; Main exits with status 1 in both cases.
     */
    static Parameters fetchFrom (String[] args) throws UserArgumentException {
        Parameters parameters = new Parameters();
        if (parameters.options.parseAndValidateUserInput(args)) {
            return parameters;
        }
        else {
            return null;
        }
    }

}

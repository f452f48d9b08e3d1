package unnamed;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Platform detection and resource helpers.
 *
 * <p>The constants in this class classify the running Java platform and JVM
 * vendor so that viewer components can apply platform-specific workarounds.
 */
public final class ViewerFlags {
    /**
     * Held only so openResource has an object whose class resolves resource paths relative to this
     * class.
     */
    private static ViewerFlags INSTANCE = new ViewerFlags();

    /** Default AWT toolkit for the current JVM. */
    public static final Toolkit toolkit = Toolkit.getDefaultToolkit();

    /** True when the runtime reports Java 1.1.5. */
    public static final boolean isJava115 = System.getProperty("java.version").startsWith("1.1.5");

    /** True when the runtime reports Java 1.0. */
    public static final boolean isJava10 = System.getProperty("java.version").startsWith("1.0");

    public static final int DEFAULT_TIMEOUT = 20;

    public static final int SHORT_TIMEOUT = 5;

    /** True when the process is running on Mac OS. */
    public static final boolean isMacOs = System.getProperty("os.name").startsWith("Mac");

    /** True when the runtime vendor is Microsoft. */
    public static final boolean isMicrosoftVm = System.getProperty("java.vendor").startsWith("Microsoft");

    /** True when the runtime is a Microsoft VM that does not report Java 1.0. */
    public static final boolean isMicrosoftLegacyFree = isMicrosoftVm && !isJava10;

    /** True when the runtime vendor is Apple. */
    public static final boolean isAppleVm = System.getProperty("java.vendor").startsWith("Apple");

    /** Reads the first line from a stream and returns it from its tenth character on. */
    static public String readFirstLine(InputStream stream) {
	// Placeholder kept when readLine throws; only four characters long, so the substring(9) below
	// throws StringIndexOutOfBoundsException on that path.
	String line = " OO ";

	try {
	    BufferedReader in = new BufferedReader(new InputStreamReader(stream));
	    // readLine returns null on an empty stream, which makes the substring call throw
	    // NullPointerException.
	    line = in.readLine();
	} 
	catch (IOException e) { 
	    System.out.println(e); 
	}

	// Drops the first nine characters; a line shorter than nine characters throws. For
	// "abcdefghiXYZ" the result is "XYZ".
	return  line.substring(9);
    }

    /**
     * Resolves location through Class.getResourceAsStream; returns null when no resource is found.
     */
    static public InputStream openResource(String location) {
	return INSTANCE.getClass().getResourceAsStream(location);
    }
}

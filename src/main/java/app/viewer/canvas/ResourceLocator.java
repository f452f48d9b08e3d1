package app.viewer.canvas;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Remembers the Base URL for later (many) openStream invocations.
 *
 * The open methods do not handle all possible REL URLs correctly at this point. 
 */
public final class ResourceLocator {

    /**
      * The Base URL.
    */
    private URL baseUrl;
  
    /**
      * @param    base    Complete URL string
    */
    public ResourceLocator(String base) throws MalformedURLException {
	baseUrl = new URL(base);
    }
	
    private DataInputStream openStreamUnchecked(String relation) throws IOException {
	StringBuffer full = new StringBuffer();
	full.append(getBaseUrl());

	// join base and relation with "/?" when neither supplies a slash
        if (!full.toString().endsWith("/") && !relation.startsWith("/")) {
	    full.append("/?");
	}
	full.append(relation);
	URL url = new URL(full.toString());
	try {
	    return new DataInputStream(new BufferedInputStream(url.openStream(), 4096));
	}
	catch (IOException e) {
	    // Rethrown with only the message, so the original exception type and stack trace are lost.
	    throw new IOException(e.getMessage());
	}
    }
	
    /** 
      * Return the Base URL
      * @return    URL object
    */
    public URL getBaseUrl() { 
	return  baseUrl;
    }

    /** 
      * Open a URL made of the base URL followed by the given relation
      * (not true REL URL handling)
      * @param    relation    Path or query appended to the base URL
      * @return    DataInputStream for reading
      * @exception    IOException    Open error
    */
    public DataInputStream openStream(String relation) throws IOException {
	// Wraps the unchecked helper; callers see a plain IOException carrying only the message text.
	try {
	    return openStreamUnchecked(relation);
	}
	catch (IOException e) {
	    throw new IOException(e.getMessage());
	}
    }

}

package net.midevio.sessions.app;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * name() and open() declare checked exceptions; mime() declares none.
 */
public interface PickedFile {

    /**
     * Display name of the picked file.
     */
    String name() throws IOException;

    /**
     * Opens a stream over the file's content; the caller closes it.
     */
    InputStream open() throws FileNotFoundException;

    /**
     * The file's media type.
     */
    String mime();

}

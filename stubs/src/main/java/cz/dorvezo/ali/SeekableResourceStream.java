/* Stand-in for the VoIP SDK's stream handed to the native WAV player (the SDK is not served). */
package cz.dorvezo.ali;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SeekableResourceStream extends FilterInputStream {
    public SeekableResourceStream(InputStream in) throws IOException {
        super(in);
    }
}

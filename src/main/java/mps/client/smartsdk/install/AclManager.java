/*
 * Reads the rxsp.acl resource, found relative to this class's package, once in the constructor and
 * returns that same text on every later call.
 */
package mps.client.smartsdk.install;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

// the SP access list: the names of the SPs the configurator reads, one a line, in the resource rxsp.acl
public class AclManager {

    private final String _aclContents;

    public AclManager() throws IOException {

        try (InputStream in = AclManager.class.getResourceAsStream("rxsp.acl")) {
            if (in == null) {
                throw new FileNotFoundException("rxsp.acl");
            }
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token. An empty resource makes next() throw NoSuchElementException.
            _aclContents = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    public String getAclContents() {
        return _aclContents;
    }
}

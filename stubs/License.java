/**
 * Stand-in for the licence server, which is not here: no licence is ever valid, so FileCopier
 * copies only files of at most 5120 bytes.
 */
public class License {
    public boolean isValid() {
        return false;
    }
}

/*
 * Holds a yes/no access decision that permit and deny set and isPermitted reads.
 */
package appnet.hstp;

public interface ServiceEngineAccessControl {
    public boolean isPermitted();
    public void permit();
    public void deny();
}

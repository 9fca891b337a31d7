package sun.boottest;

/** A security manager in a sun. package that permits everything. */
public class OpenSecurityManager extends SecurityManager {

    @Override
    public void checkPermission(java.security.Permission perm) {
    }
}

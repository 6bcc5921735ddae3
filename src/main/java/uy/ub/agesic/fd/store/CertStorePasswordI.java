/*
 * Certificate store that takes its password through a setter, which StoreManagment calls before
 * listing.
 */
package uy.ub.agesic.fd.store;

public interface CertStorePasswordI extends CertStoreI {
    public void setPassword(String password);
}

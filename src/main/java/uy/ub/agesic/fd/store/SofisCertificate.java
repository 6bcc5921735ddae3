/*
 * Holds one certificate found in a store, together with its alias, display name, optional position
 * and the store it came from, so the key can later be requested from that same store. toString
 * returns the name, so lists of these show names.
 */
package uy.ub.agesic.fd.store;

import java.security.cert.X509Certificate;

public class SofisCertificate {

    private String alias;
    private String nombre;
    private Integer pos;
    private X509Certificate certificate;
    private CertStoreI store;
    /**
     * Starts true and only changes through setOk.
     */
    private boolean ok = true;

    /**
     * The name doubles as the alias, and StoreManagment skips any certificate whose alias it has
     * already returned.
     */
    public SofisCertificate(String nombre, Integer pos, X509Certificate cert, CertStoreI ks) {
        this.alias = nombre;
        this.nombre = nombre;
        this.pos = pos;
        this.certificate = cert;
        this.store = ks;
    }

    /**
     * pos stays null with this constructor.
     */
    public SofisCertificate(String alias, String nombre, X509Certificate cert, CertStoreI ks) {
        this.alias = alias;
        this.nombre = nombre;
        this.certificate = cert;
        this.store = ks;
    }

    public String getNombre() {
        return nombre;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public Integer getPos() {
        return pos;
    }

    public void setPos(Integer pos) {
        this.pos = pos;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public CertStoreI getStore() {
        return store;
    }

    public void setStore(CertStoreI store) {
        this.store = store;
    }

    @Override
    public String toString() {
        return this.nombre;
    }


}

/*
 * Plain holder for two lists of BusinessError, ordinary and plain text, built from a
 * BusinessException, a list, or a single message.
 */
package uy.ub.agesic.fd.exceptions;

import java.util.ArrayList;
import java.util.List;

public class BusinessReturnedException {

    private List<BusinessError> errores = new ArrayList<BusinessError>();
    private List<BusinessError> erroresTextoPlano = new ArrayList<BusinessError>();

    public BusinessReturnedException() {

    }

    public BusinessReturnedException(BusinessException be) {
        this.errores = be.getErrores();
        this.erroresTextoPlano = be.getErroresTextoPlano();
    }

    /**
     * Only errores is replaced, and it may become null; erroresTextoPlano stays the empty list.
     */
    public BusinessReturnedException(List<BusinessError> errores) {
        this.errores = errores;
    }

    public BusinessReturnedException(String error) {
        errores.add(new BusinessError(error));
    }

    public List<BusinessError> getErrores() {
        return errores;
    }

    public List<BusinessError> getErroresTextoPlano() {
        return erroresTextoPlano;
    }

    /**
     * Recreates the list when null was passed to the list constructor, so adding after that still
     * works.
     */
    public void addError(String error) {
        BusinessError e = new BusinessError(error);
        if (errores == null) {
            errores = new ArrayList<BusinessError>();
        }
        errores.add(e);
    }
}

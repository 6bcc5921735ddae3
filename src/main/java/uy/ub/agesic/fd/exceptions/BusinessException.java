/*
 * Business error that collects BusinessError entries in the list inherited from GeneralException;
 * ClienteRest raises it for 4xx replies with codes such as ERROR_SEGURIDAD.
 */
package uy.ub.agesic.fd.exceptions;

import java.util.ArrayList;

public class BusinessException extends GeneralException {

    private String descripcion;

    public BusinessException() {

    }

    /**
     * Creates the list if absent and files a non-null code under the fixed field name
     * error_seguridad; a null code leaves the list empty.
     */
    public BusinessException(String error_seguridad) {

        if (getErrores() == null) {
            setErrores(new ArrayList<BusinessError>());
        }

        if (error_seguridad != null) {
            getErrores().add(new BusinessError(error_seguridad, "error_seguridad"));
        }
    }

    /**
     * Nothing is added unless both arguments are non-null.
     */
    public void addError(String campo, String error) {
        if (getErrores() == null) {
            setErrores(new ArrayList<BusinessError>());
        }

        if (campo != null && error != null) {
            getErrores().add(new BusinessError(error, campo));
        }
    }

    @Override
    public String getMessage() {
        return "Excepci\u00f3n de negocio";
    }

}

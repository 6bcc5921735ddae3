package uy.ub.agesic.fd.exceptions;

import java.util.List;

/**
 * Base de las excepciones de negocio: lleva la lista de errores y la de errores en texto plano.
 */
public class GeneralException extends Exception {

    /**
     * Both lists start null and have no default. There is no message or cause; the details live
     * only here.
     */
    private List<BusinessError> errores;
    private List<BusinessError> erroresTextoPlano;

    public List<BusinessError> getErrores() {
        return errores;
    }

    public void setErrores(List<BusinessError> errores) {
        this.errores = errores;
    }

    public List<BusinessError> getErroresTextoPlano() {
        return erroresTextoPlano;
    }

    public void setErroresTextoPlano(List<BusinessError> erroresTextoPlano) {
        this.erroresTextoPlano = erroresTextoPlano;
    }
}

package uy.ub.agesic.fd.exceptions;

/**
 * Un error de negocio: la clave del mensaje y, si lo hay, el campo al que se refiere.
 */
public class BusinessError {

    private String error;
    private String campo;

    /**
     * There are no setters, so this constructor leaves both fields null for good.
     */
    public BusinessError() {
    }

    public BusinessError(String error) {
        this.error = error;
    }

    public BusinessError(String error, String campo) {
        this.error = error;
        this.campo = campo;
    }

    public String getError() {
        return error;
    }

    public String getCampo() {
        return campo;
    }
}

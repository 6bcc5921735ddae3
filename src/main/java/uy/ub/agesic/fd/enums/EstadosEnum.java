package uy.ub.agesic.fd.enums;

/**
 * Estados de un proceso de firma que la aplicación informa a la plataforma.
 */
public enum EstadosEnum {
    /**
     * The text for the platform is getNombre(), not the constant name FN.
     */
    FN("FINALIZADO");

    private final String nombre;

    EstadosEnum(String nombre) {
        this.nombre = nombre;
    }

    public String getNombre() {
        return nombre;
    }
}

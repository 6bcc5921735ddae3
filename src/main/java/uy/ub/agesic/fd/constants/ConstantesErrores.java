/*
 * Defines the error codes as plain strings. Each value is identical to its constant's name, so a
 * code reads the same in logs as in source, and it can be compared with equals or used as a lookup
 * key. The class has no methods and cannot be instantiated.
 */
package uy.ub.agesic.fd.constants;

public class ConstantesErrores {

	public static final String ERROR_GENERAL = "ERROR_GENERAL";
	public static final String ERROR_OPTIMISTIC_LOCK = "ERROR_OPTIMISTIC_LOCK";
	public static final String ERROR_CODIGO_O_NOMBRE_DUPLICADOS = "ERROR_CODIGO_O_NOMBRE_DUPLICADOS";
	public static final String ERROR_INCLUIR_CAMPOS_REQUERIDO = "ERROR_INCLUIR_CAMPOS_REQUERIDO";
	public static final String ERROR_NOT_FOUND = "ERROR_NOT_FOUND";
	public static final String ERROR_ACCESO_DENEGADO = "ERROR_ACCESO_DENEGADO";
	/**
	 * Uses a number where the other codes use a descriptive word; its value is the literal
	 * "ERROR_420".
	 */
	public static final String ERROR_420 = "ERROR_420";
	public static final String ERROR_DATO_VACIO = "ERROR_DATO_VACIO";
	public static final String ERROR_CODIGO_VACIO = "ERROR_CODIGO_VACIO";
	public static final String ERROR_ARCHIVO_VACIO = "ERROR_ARCHIVO_VACIO";
	public static final String ERROR_ARCHIVO_NO_ENCONTRADO = "ERROR_ARCHIVO_NO_ENCONTRADO";
    /**
     * One code for each process state a request may be found in: deleted, rejected, signed, sent,
     * pending and finished.
     */
    public static final String ERROR_ESTADO_PROCESO_ELIMINADO = "ERROR_ESTADO_PROCESO_ELIMINADO";
	public static final String ERROR_ESTADO_PROCESO_RECHAZADO = "ERROR_ESTADO_PROCESO_RECHAZADO";
	public static final String ERROR_ESTADO_PROCESO_FIRMADO = "ERROR_ESTADO_PROCESO_FIRMADO";
	public static final String ERROR_ESTADO_PROCESO_ENVIADO = "ERROR_ESTADO_PROCESO_ENVIADO";
	public static final String ERROR_ESTADO_PROCESO_PENDIENTE = "ERROR_ESTADO_PROCESO_PENDIENTE";
	public static final String ERROR_ESTADO_PROCESO_FINALIZADO = "ERROR_ESTADO_PROCESO_FINALIZADO";
    
	/**
	 * A private constructor, so only the static fields are ever used.
	 */
	private ConstantesErrores() {
	}

}

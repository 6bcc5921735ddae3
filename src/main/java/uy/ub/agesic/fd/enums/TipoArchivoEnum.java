/*
 * File types: PDF, XML, and a combined PDF_XML value.
 */
package uy.ub.agesic.fd.enums;

public enum TipoArchivoEnum {
    PDF, XML, PDF_XML
}

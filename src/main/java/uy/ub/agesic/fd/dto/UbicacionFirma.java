/*
 * An immutable value for where a signature box goes. Equal locations compare and hash alike, so
 * one can serve as a map key or set member.
 */
package uy.ub.agesic.fd.dto;

import java.util.Objects;

/**
 * Recuadro de una firma: página (desde 0), esquina inferior izquierda, ancho y alto en puntos.
 */
public class UbicacionFirma {

    private final int pagina;
    private final int posX;
    private final int posY;
    private final int width;
    private final int height;

    /**
     * There are no range checks. PDFSignatureImpl.signPDF adds 1 to pagina and draws from (posX,
     * posY) to (posX+width, posY+height), so pagina 0, posX 100, posY 50, width 200, height 80
     * gives page 1 with the box (100,50)-(300,130). A zero or negative width or height makes the
     * signature invisible.
     */
    public UbicacionFirma(int pagina, int posX, int posY, int width, int height) {
        this.pagina = pagina;
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
    }

    public int getPagina() {
        return pagina;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UbicacionFirma)) {
            return false;
        }
        UbicacionFirma u = (UbicacionFirma) o;
        return pagina == u.pagina && posX == u.posX && posY == u.posY && width == u.width && height == u.height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pagina, posX, posY, width, height);
    }

    @Override
    public String toString() {
        return "UbicacionFirma{pagina=" + pagina + ", posX=" + posX + ", posY=" + posY + ", width=" + width + ", height=" + height + '}';
    }
}

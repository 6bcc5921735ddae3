/*
 * Represents a file to be signed, holding its name, bytes, type, path, signature data and
 * signature positions, and also acts as a JavaFX Task that simulates loading. call() sleeps
 * waitTime ms, then advances the task progress in OtherUtils.NUM_ITERATIONS equal steps with
 * pauseTime ms between them, publishing a status message before, during and after. The two shorter
 * constructors set both delays to zero, so their tasks run without pausing.
 */
package uy.ub.agesic.fd.utils;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;

import uy.ub.agesic.fd.dto.FirmaDTO;
import uy.ub.agesic.fd.dto.UbicacionFirma;

public class SofisFile extends Task<Void> {

    private String nombre;
    private final String identificadorFile;
    private final String tamanio;
    /**
     * Plain stored value, set by the constructor or setProgress and shown in toString; it is
     * separate from the Task progress that call() reports.
     */
    private double progress;
    private byte [] bytes;
    // tiempo para delay (ms)
    private final int waitTime;
    private final int pauseTime;

    private List<UbicacionFirma> ubicacionesFirma = new ArrayList<>();

    private String tipo;
    private String path;
    private FirmaDTO firma;
    /**
     * Size is empty and path stays null; the identifier comes from the caller.
     */
    public SofisFile(String nombre, String identifacadorFile, byte[] bytes, String tipo) {
        this.nombre = nombre;
        this.bytes = bytes;
        this.identificadorFile = identifacadorFile;
        this.tamanio = "";
        this.progress = 0.0;
        this.waitTime = 0;
        this.pauseTime = 0;
        this.tipo = tipo;
    }



    public SofisFile(String nombre, String identifacadorFile, byte [] bytes, String tamanio, double progress,
            int waitTime, int pauseTime, String tipo, String path) {
        this.nombre = nombre;
        this.bytes = bytes;
        this.identificadorFile = identifacadorFile;
        this.tamanio = tamanio;
        this.progress = progress;
        this.waitTime = waitTime;
        this.pauseTime = pauseTime;
        this.tipo = tipo;
        this.path = path;
    }



    /**
     * Identifier and size default to empty strings and path stays null.
     */
    public SofisFile(String nombre, byte[] bytes, String tipo) {
        this.nombre = nombre;
        this.bytes = bytes;
        this.identificadorFile = "";
        this.tamanio = "";
        this.progress = 0.0;
        this.waitTime = 0;
        this.pauseTime = 0;
        this.tipo = tipo;

    }



    @Override
    protected Void call() throws Exception {
        // A negative work-done value marks the progress as indeterminate while the initial wait
        // runs.
        updateProgress(-1.0, 1.0);
        updateMessage("En espera...");
        Thread.sleep(waitTime);

        updateMessage("Cargando...");

        // Progress goes from 0.01 to 1.0, reached at the last step.
        for (int i = 0; i < OtherUtils.NUM_ITERATIONS; i++) {
            updateProgress(i + 1, OtherUtils.NUM_ITERATIONS);
            // Total loading time is about NUM_ITERATIONS times pauseTime, e.g. 100 steps of 30 ms
            // take 3 seconds.
            Thread.sleep(pauseTime);
        }

        updateMessage("Listo");

        // A Task<Void> has no result to hand back, so null is returned.
        return null;
    }

    public String getNombre() {
        return nombre;
    }


    public byte [] getBytes() {
        return bytes;
    }

    public void setBytes(byte [] bytes) {
        this.bytes = bytes;
    }

    public String getIdentificadorFile() {
        return identificadorFile;
    }

    public String getTamanio() {
        return tamanio;
    }



    public void setProgress(double progress) {
        this.progress = progress;
    }

    /**
     * @return the ubicacionesFirma
     */
    public List<UbicacionFirma> getUbicacionesFirma() {
        // Returns the stored list itself, so changes made by callers change this file's signature
        // positions.
        return ubicacionesFirma;
    }

    /**
     * @param ubicacionesFirma the ubicacionesFirma to set
     */
    public void setUbicacionesFirma(List<UbicacionFirma> ubicacionesFirma) {
        this.ubicacionesFirma = ubicacionesFirma;
    }



    public void setNombre(String nombre) {
        this.nombre = nombre;
    }



    /**
     * @return the tipo
     */
    public String getTipo() {
        return tipo;
    }



    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }



    public FirmaDTO getFirma() {
        return firma;
    }



    public void setFirma(FirmaDTO firma) {
        this.firma = firma;
    }



    @Override
    public String toString() {
        // The byte array prints as its identity, not its contents; tipo, path and firma are not
        // included.
        return "SofisFile{" + "nombre=" + nombre + ", identificadorFile=" + identificadorFile + ", tamanio=" + tamanio + ", progress=" + progress + ", bytes=" + bytes + ", waitTime=" + waitTime + ", pauseTime=" + pauseTime + ", ubicacionesFirma=" + ubicacionesFirma + '}';
    }

}

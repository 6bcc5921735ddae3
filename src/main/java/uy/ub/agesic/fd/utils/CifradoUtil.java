package uy.ub.agesic.fd.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import uy.ub.agesic.fd.exceptions.TechnicalException;

/**
 * Cifra la contraseña del proxy que se guarda en las preferencias del usuario (AES-GCM). La clave
 * se genera la primera vez y queda fuera de las preferencias, en un archivo de la carpeta del
 * usuario que solo él puede leer, así el almacén de preferencias no guarda la contraseña legible.
 */
public class CifradoUtil {

    /**
     * Marks values written by cifrar. descifrar uses it to tell them apart from older plain-text
     * values.
     */
    private static final String PREFIJO = "AES-GCM:";
    /**
     * One key file per user home directory, kept outside the preferences store.
     */
    private static final Path ARCHIVO_CLAVE = Path.of(System.getProperty("user.home"), ".firmagubuy", "clave");

    /**
     * Un texto vacío se guarda vacío, sin crear la clave.
     */
    public static String cifrar(String texto) {
        // A null argument throws NullPointerException.
        if (texto.isEmpty()) {
            return texto;
        }
        try {
            // A fresh random 12-byte IV for each call, because GCM must never reuse an IV with the
            // same key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(clave(), "AES"), new GCMParameterSpec(128, iv));
            byte[] cifrado = cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8));
            // Layout: prefix, then Base64 of the IV, the ciphertext and the 16-byte tag. For
            // example, a 5-byte password gives 12+5+16 = 33 bytes, or 44 Base64 characters.
            return PREFIJO + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cifrado.length).put(iv).put(cifrado).array());
        } catch (Exception e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Un valor sin el prefijo es una contraseña guardada por una versión anterior, sin cifrar, y
     * se devuelve como está hasta que se vuelva a aceptar la configuración.
     */
    public static String descifrar(String guardado) {
        if (!guardado.startsWith(PREFIJO)) {
            return guardado;
        }
        try {
            byte[] datos = Base64.getDecoder().decode(guardado.substring(PREFIJO.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV. A different key or altered data makes doFinal throw,
            // and that surfaces as TechnicalException.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(clave(), "AES"), new GCMParameterSpec(128, datos, 0, 12));
            return new String(cipher.doFinal(datos, 12, datos.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * synchronized so that two threads in this JVM do not both create the key.
     */
    private static synchronized byte[] clave() throws Exception {
        if (!Files.exists(ARCHIVO_CLAVE)) {
            Files.createDirectories(ARCHIVO_CLAVE.getParent());
            // With POSIX support, the file is created empty with owner-only permissions before the
            // key is written. Elsewhere, Files.write creates it with default permissions.
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.createFile(ARCHIVO_CLAVE, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
            byte[] clave = new byte[32];
            new SecureRandom().nextBytes(clave);
            // 32 bytes gives AES-256. Deleting this file makes every stored value undecryptable.
            Files.write(ARCHIVO_CLAVE, clave);
        }
        return Files.readAllBytes(ARCHIVO_CLAVE);
    }
}

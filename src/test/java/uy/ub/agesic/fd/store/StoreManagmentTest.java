/*
 * Covers certificate access in three ways. Through the PKCS#11 store manager with the connected
 * token, a wrong PIN throws StoreInvalidPasswordException and the right PIN lists one certificate.
 * A PKCS#12 key requested with the wrong password must raise the same exception. Finally, the
 * PKCS#11 config file is written for a Windows client.
 */
package uy.ub.agesic.fd.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uy.ub.agesic.fd.Programa;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.controllers.SeleccionDispositivoFirmaController;
import uy.ub.agesic.fd.exceptions.StoreInvalidPasswordException;
import uy.ub.agesic.fd.store.pkcs11.PKCS11CertStoreImpl;
import uy.ub.agesic.fd.store.pkcs11.PKCS11CertStoreImpl.PKCS11CertStoreType;
import uy.ub.agesic.fd.store.pkcs11.PKCS11Util;

class StoreManagmentTest {

    @Test
    void conOtroPinRechazaElTokenYConElPinListaSuCertificado() throws Exception {
        Programa.conectarToken(true);
        // Como FirmarController: el agente de usuario de la pantalla de dispositivos.
        UserAgent agente = new SeleccionDispositivoFirmaController().getBrowserIfo();
        assertEquals(OperatingSystem.LINUX, agente.getOperatingSystem().getGroup());
        StoreManagment stores = new StoreManagment();
        // Both an ETOKEN and a FILE store are registered, but the lookups below ask only for
        // ETOKEN.
        stores.addCertStore(new PKCS11CertStoreImpl(PKCS11CertStoreType.ETOKEN, agente, null));
        stores.addCertStore(new PKCS11CertStoreImpl(PKCS11CertStoreType.FILE, agente, null));

        assertThrows(StoreInvalidPasswordException.class,
                () -> stores.getSignCertificateFromPKCS11("000000", null, PKCS11CertStoreType.ETOKEN, ""));
        // The detection flag stays false after the rejected PIN and turns true only once the
        // correct PIN succeeds.
        assertFalse(stores.isPKCS11_TOKEN_DETECTED());

        List<SofisCertificate> certificados = stores.getSignCertificateFromPKCS11("123456", null, PKCS11CertStoreType.ETOKEN, "");
        assertTrue(stores.isPKCS11_TOKEN_DETECTED());
        assertEquals(1, certificados.size());
        assertEquals("Juan Perez", certificados.get(0).getNombre());
        // The listed certificate is the token's certificate 01, the one held by Juan Perez.
        assertEquals(Programa.certificadoToken("01"), certificados.get(0).getCertificate());
    }

    @Test
    void unaClaveDelP12PedidaConOtraContraseniaSeInformaComoContraseniaInvalida(@TempDir Path dir) throws Exception {
        SofisCertificate certificado = Programa.certificados(Programa.p12(dir, "CN=Juan Perez", "clave1"), "clave1").get(0);
        assertThrows(StoreInvalidPasswordException.class, () -> certificado.getStore().getPrivateKey(certificado, "otra"));
    }

    @Test
    void elArchivoDeConfiguracionDeUnClienteWindowsLlevaElSlotDelToken() throws Exception {
        UserAgent windows = new UserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:42.0) Gecko/20100101 Firefox/42.0");
        assertEquals(OperatingSystem.WINDOWS, windows.getOperatingSystem().getGroup());
        // The Windows user agent string, not the machine running the test, selects the config
        // layout; for the Cedula type the file is expected as gemalto.cfg in Programa.TMP.
        new PKCS11Util(new ConfigurationUtil(null), new MessagesUtil(null))
                .createConfigFile("/usr/lib/softhsm/libsofthsm2.so", "Cedula", windows);
        String cfg = Files.readString(Programa.TMP.resolve("gemalto.cfg"));
        assertTrue(cfg.contains("library = \"/usr/lib/softhsm/libsofthsm2.so\""), cfg);
        // The Windows layout must contain a slot entry; its number is not checked.
        assertTrue(cfg.contains("slot= "), cfg);
    }
}

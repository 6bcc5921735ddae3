package uy.ub.agesic.fd.endpoints;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient4Engine;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.dto.FirmaDTO;
import uy.ub.agesic.fd.dto.MensajesDTO;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.exceptions.BusinessException;
import uy.ub.agesic.fd.exceptions.TechnicalException;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.utils.CifradoUtil;

/**
 * REST client for the signing server. Every request is built as URL plus URL_COMPLEMENT plus the
 * path of the operation.
 */
public class ClienteRest {

    ConfigurationUtil cfgUtil = new ConfigurationUtil(null);
    private ProcesoHolder holder = ProcesoHolder.getInstance();
    /**
     * A non-blank URL from the holder takes priority over the FIRMAGUBUY_URL configuration value.
     * It is read once, when the instance is created.
     */
    private final String URL = StringUtils.isBlank(holder.getParemeterUrl()) ? cfgUtil.getValue("FIRMAGUBUY_URL") : holder.getParemeterUrl();
    private final String URL_COMPLEMENT = "api/v1/aplicativo/";

    private final Client client;

    private static final Logger logger = Logger.getLogger(AppViewer.class
            .getName());

    /**
     * A proxy is used only when both HOST and PORT are non-empty in the user preferences node
     * "PREFERENCES". If either is missing, a direct client is built. With a proxy and a saved
     * USER, the client authenticates to the proxy with USER and PASS (stored encrypted).
     */
    public ClienteRest() {
        Preferences prefs = Preferences.userRoot().node("PREFERENCES");
        String host = prefs.get("HOST", "");
        String port = prefs.get("PORT", "");
        if(host != null && !host.equals("") && port != null && !port.equals("")){
            client = ClientBuilder.newBuilder().property("org.jboss.resteasy.jaxrs.client.proxy.host",host).property("org.jboss.resteasy.jaxrs.client.proxy.port",Integer.valueOf(port)).build();
            if (!StringUtils.isBlank(prefs.get("USER", ""))) {
                // El usuario y la contraseña del proxy van al contexto del motor HTTP, que los
                // presenta cuando el proxy pide autenticarse (también en el túnel de https).
                BasicCredentialsProvider credenciales = new BasicCredentialsProvider();
                credenciales.setCredentials(new AuthScope(host, Integer.valueOf(port)), new UsernamePasswordCredentials(prefs.get("USER", ""), CifradoUtil.descifrar(prefs.get("PASS", ""))));
                HttpClientContext contexto = HttpClientContext.create();
                contexto.setCredentialsProvider(credenciales);
                ((ApacheHttpClient4Engine) ((ResteasyClient) client).httpEngine()).setHttpContext(contexto);
            }
        }
        else{
            client = ClientBuilder.newBuilder().build();
        }


    }

    /**
     * Returns null when the process has no files. Any failure, including BusinessException from
     * procesarRespuesta, is wrapped in TechnicalException.
     */
    public ProcesoDTO getProceso(String identificador, String claveSeguridad) throws Exception {
        try {
            WebTarget target = client.target(URL)
                    .path(URL_COMPLEMENT).path(identificador);

            Response response = target.request(MediaType.APPLICATION_JSON).header("Authorization",claveSeguridad).get();
            ProcesoDTO proceso = procesarRespuesta(response, ProcesoDTO.class);
            // getArchivos() must not return null for a successful response, because isEmpty is
            // called on it directly.
            if (proceso != null && !proceso.getArchivos().isEmpty()){
                // The credentials used in the request are copied onto the process so that later
                // calls can reuse them.
                proceso.setIdentificador(identificador);
                proceso.setClaveSeguridad(claveSeguridad);
                return proceso;
            }else{
                return null;
            }
        } catch (Exception e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * The stream returned is the response body. The caller must read it and close it.
     */
    public InputStream getArchivo(String identificador, String claveSeguridad) throws Exception {
        try {
            WebTarget target = client.target(URL)
                    .path(URL_COMPLEMENT).path("archivo").path("/").path(identificador);

            Response response = target.request(MediaType.APPLICATION_OCTET_STREAM).header("Authorization",claveSeguridad).get();
            InputStream is = procesarRespuesta(response, InputStream.class);
            return is;
        } catch (Exception e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Authorization is taken from the process in the holder, not passed as a parameter, so that
     * process must be loaded first.
     */
    public MensajesDTO sendFileSigned(InputStream file, String identificadorFile) {
        try {
            WebTarget target = client.target(URL)
                    .path(URL_COMPLEMENT).path("archivo").path("/").path(identificadorFile);

            logger.log(Level.INFO, "------------> {0} - {1} - {2}", new Object[]{URL, URL_COMPLEMENT, target.getUri().getPath()});

            Response response = target.request(MediaType.APPLICATION_JSON)
                    .header("Authorization", holder.getProceso().getClaveSeguridad())
                    .post(Entity.entity(file, MediaType.APPLICATION_OCTET_STREAM));
            // The status is not checked, so an error response is still read as MensajesDTO.
            MensajesDTO mensaje = response.readEntity(MensajesDTO.class);
            logger.log(Level.INFO, "Status de la respuesta -> {0}", response.getStatus());
            return mensaje;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception ", e);
            throw new TechnicalException(e);
        }
    }

    /**
     * The finally block returns in every case, so no exception ever leaves this method. Any
     * failure returns false because status stays 0.
     */
    public Boolean finalizar(FirmaDTO dto) {
        int status = 0;
        try {
            logger.log(Level.INFO, "Finalizando firma con sistemas externos...");
            logger.log(Level.INFO, "FirmaDTO: {0}", dto.toString());
            WebTarget target = client.target(URL).path(URL_COMPLEMENT).path("finalizar");

            logger.log(Level.INFO, "URL: {0}{1}", new Object[]{URL, target.getUri().getPath()});
            // No Authorization header is sent on this request.
            Response response = target.request(MediaType.APPLICATION_JSON).post(Entity.entity(
                    dto, MediaType.APPLICATION_JSON));

            status = response.getStatus();
            logger.log(Level.INFO, "Respuesta de finalizar proceso de firma, code:{0}, info:{1}", new Object[]{status, response.getStatusInfo()});

            return status == 200;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Respuesta del finalizar proceso: Exception ",e);
            throw new TechnicalException(e);
        } finally {
            // El resultado se decide siempre por el ultimo status recibido, aun ante errores
            return status == 200;
        }

    }

    /**
     * Procesa una respuesta procedente del cliente. Verifica el estado, si es
     * mayor o igual a 400, lanza BusinessException o Exception dependiendo del
     * valor status
     *
     * <ul>
     *  <li><strong>403:</strong>BusinessException de seguridad</li>
     *  <li><strong>422:</strong>BusinessException leida de la respuesta</li>
     * </ul>
     *
     * Si el response.getStatus() fuera mayor o igual a 500 se lanzara siempre
     * Exception.
     *
     * Si el responseType fuera null, retornara valor nulo.
     *
     * Si el response no fuera superior a 400, se devuelve result convertido al
     * tipo indicado.
     *
     * @param <T> Tipo al que se convertira la respuesta.
     * @param response Respuesta a procesar.
     * @param responseType Clase al que se convertira la respuesta.
     * @return result Respuesta ya convertida al tipo indicado.
     * @throws BusinessException  Si el status es mayor o igual a 400 y menor a 500.
     * @throws Exception Si el status es mayor o igual a 500.
     */
    private static <T> T procesarRespuesta(Response response, Class<T> responseType) throws Exception {
        // Status 500 and above always throws a plain Exception. Status 400 to 499 always throws a
        // BusinessException.
        if (response.getStatus() >= 400) {
            if (response.getStatus() >= 500) {
                throw new Exception("ERROR_GENERAL");
            }
            switch (response.getStatus()) {
                case 403:
                    throw new BusinessException("ERROR_SEGURIDAD");
                case 422:
                    // A 422 response body must deserialize as BusinessException.
                    throw response.readEntity(BusinessException.class);
                default:
                    throw new BusinessException("ERROR_INVOCACION_CLIENTE_" + response.getStatus());
            }
        }
        if (responseType == null) {
            return null;
        }
        T result = response.readEntity(responseType);
        return result;
    }

    /**
     * Returns the server's plain text reply, or null on any exception. The status code is not
     * checked.
     */
    public String validateVersion(String version) {
        try {
            WebTarget target = client.target(URL)
                    .path(URL_COMPLEMENT).path("version").path("/").path(version);
            logger.log(Level.INFO, "URL: {0}{1}", new Object[]{URL, target.getUri().getPath()});
            Response response = target.request(MediaType.TEXT_PLAIN).get();
            String resp = response.readEntity(String.class);
            return resp;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "validateVersion exception", e);
            return null;
        }
    }
    
    /**
     * Never throws. Any failure is logged and returns false.
     */
    public boolean sendSignStatistics(FirmaDTO dto) {
        int status = 0;
        try {
            logger.log(Level.INFO, "FirmaDTO: {0}", dto.toString());
            WebTarget target = client.target(URL).path(URL_COMPLEMENT).path("estadisticas");

            logger.log(Level.INFO, "URL: {0}{1}", new Object[]{URL, target.getUri().getPath()});
            
            // The DTO is serialized with Jackson, so fecha goes out in the @JsonFormat pattern.
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(dto);
            
            Response response = target.request(MediaType.APPLICATION_JSON).post(Entity.entity(
                    json, MediaType.APPLICATION_JSON));

            status = response.getStatus();
            logger.log(Level.INFO, "Respuesta del guardado de estadisticas: {0}", status);

            return status == 200;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Respuesta del guardado de estadisticas: Exception ",e);

        }
         return status == 200;

    }    
}

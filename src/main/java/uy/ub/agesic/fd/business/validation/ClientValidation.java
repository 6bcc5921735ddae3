/*
 * Checks that the process state held by the shared ProcesoHolder singleton is complete enough to
 * send signed files, and that a returned message carries no error. Both methods return false
 * rather than throwing, and log which condition failed at SEVERE. Any exception raised inside a
 * check is caught and also turned into false.
 */
package uy.ub.agesic.fd.business.validation;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.dto.MensajesDTO;
import uy.ub.agesic.fd.exceptions.BusinessException;
import uy.ub.agesic.fd.holder.ProcesoHolder;

/**
 * Validation utilities for the signed files sending process
 */
public class ClientValidation {
	private static final Logger LOGGER = Logger.getLogger(ClientValidation.class.getName());

	/**
	 * Captured once when the object is built, so every later check reads through this same
	 * reference to the singleton.
	 */
	private ProcesoHolder holder = ProcesoHolder.getInstance();
	
    /**
     * Used only to turn message keys into readable text for the log lines below.
     */
    MessagesUtil msgUtil = new MessagesUtil(null);

	/**
	 * Validation sendFilesSigned
	 * 
	 * @return
	 * @throws BusinessException
	 */
	public boolean validationSendFilesSigned() throws BusinessException {
		// The order of the checks matters, because each one dereferences what the earlier ones
		// proved non-null. For example, getIdentificador is reached only after getProceso was
		// found non-null.
		try {
			if (holder == null) {
				LOGGER.log(Level.SEVERE, "holder instancia, fail validation");
				return false;
			} else if (holder.getProceso() == null) {
				LOGGER.log(Level.SEVERE, "Datos de proceso, fail validation");
				return false;
			} else if (StringUtils.isBlank(holder.getProceso().getIdentificador())) {
				LOGGER.log(Level.SEVERE, "Identificador, fail validation");
				return false;
			} else if (StringUtils.isBlank(holder.getProceso().getClaveSeguridad())) {
				LOGGER.log(Level.SEVERE, "Clave de seguridad, fail validation");
				return false;
			} else if (holder.getSofisFile().isEmpty()) {
				LOGGER.log(Level.SEVERE, "Sofis File is empty. fail validation");
				return false;
			}

			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception ", e);
			return false;
		}
	}

	/**
	 * Validation Request
	 * 
	 * @param msg
	 * @return
	 * @throws BusinessException
	 */
	public boolean validationRequestSendFilesSigned(MensajesDTO msg) throws BusinessException {
		try {
			if (msg == null) {
				LOGGER.log(Level.SEVERE, "Mensaje de respuesta es null, fail validation: {0}", msgUtil.getValue("MSG_ERROR_COMUNICACION_DOCUMENTOS"));
				return false;
			} else if (msg.getMensajeError() != null) {
				LOGGER.log(Level.SEVERE, "Error encontrado en el request, fail validation: {0}", msgUtil.getValue(msg.getMensajeError()));
				return false;

			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception ", e);
			return false;
		}
	}

}

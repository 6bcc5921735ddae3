/*
 * Decides whether the holder's system parameter selects external-systems mode. The result is true
 * only for "EXTERNOS" in any letter case. The static helper builds a fresh instance on each call,
 * so it always reads the holder's current value.
 */
package uy.ub.agesic.fd.business.validation;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.holder.ProcesoHolder;

public class UtilsValidation {

	private static final Logger LOGGER = Logger.getLogger(ClientValidation.class.getName());

	private ProcesoHolder holder = ProcesoHolder.getInstance();
	MessagesUtil msgUtil = new MessagesUtil(null);

	public boolean validaSE() {

		// A null, empty or whitespace-only parameter gives false without any string comparison.
		if (StringUtils.isBlank(holder.getParemeterSistema())) {

			return false;
		} else {
                    return StringUtils.equalsAnyIgnoreCase(holder.getParemeterSistema(), "EXTERNOS");
		}
	}

        public static boolean isSistemasExternos() {
            UtilsValidation uv = new UtilsValidation();
            return uv.validaSE();
        }

}

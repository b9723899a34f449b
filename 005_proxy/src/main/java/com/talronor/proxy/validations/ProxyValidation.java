/*
 * Checks a Proxy model before it is accepted and collects localized error messages rather than
 * stopping at the first problem. validate clears the previous list and runs the host, port and
 * authentication checks only when a proxy is used. It reports success when no message was added.
 */
package com.talronor.proxy.validations;

import com.talronor.proxy.models.Proxy;
import com.talronor.proxy.resources.Message;

import java.util.ArrayList;
import java.util.List;

public class ProxyValidation {
	
	private Proxy model = null;
	private List<String> errors = new ArrayList<>();
	
	public ProxyValidation(Proxy model) {
		this.model = model;
	}
	
	public void clearErrors() {
		errors.clear();
	}
	
	public List<String> getErrors() {
		return errors;
	}
	
	public boolean validate() {
		clearErrors();
		if (model.isWithProxy()) {
			validateHost();
			validatePort();
			validateAuthentication();
		}
		return errors.isEmpty();
	}
	
	private void validateHost() {
		if (model.getHost().isEmpty()) {
			errors.add(Message.localize("error.host.is.missing"));
		}
	}
	
	private void validatePort() {
		if (model.getPort().isEmpty()) {
			errors.add(Message.localize("error.port.is.missing"));
		}
		else {
			try {
				int port = Integer.parseInt(model.getPort());
				// For example, "0" adds the below-1 error, "70000" adds the above-65535 error, and
				// "abc" fails parsing and adds the generic invalid-port error.
				if (port < 1) {
					errors.add(Message.localize("error.port.lt.1.invalid"));
				}
				else if (port > 65535) {
					errors.add(Message.localize("error.port.gt.65535.invalid"));
				}
			}
			catch (Exception e) {
				errors.add(Message.localize("error.port.invalid"));
			}
		}
	}

	private void validateAuthentication() {
		// A user name made only of whitespace counts as missing, and the password is not checked.
		if (model.isWithAuthentication() && model.getUser().trim().isEmpty()) {
			errors.add(Message.localize("error.user.is.missing"));
		}
	}
	
}

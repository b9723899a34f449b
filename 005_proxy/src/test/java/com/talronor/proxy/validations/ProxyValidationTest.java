/*
 * One ProxyValidation is reused across three states of the same Proxy. Each validate call reads
 * the proxy's current fields, and getErrors shows only the outcome of the latest call.
 */
package com.talronor.proxy.validations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talronor.proxy.models.Proxy;
import com.talronor.proxy.resources.Message;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Prüfung der Eingaben im Proxy-Dialog.
 */
class ProxyValidationTest {

	@Test
	void validateLehntPort0AbNimmtVollstaendigenProxyAnUndPrueftOhneProxyNichts() {
		Proxy proxy = new Proxy();
		proxy.setWithProxy(true);
		proxy.setHost("proxy.example");
		proxy.setPort("0");
		ProxyValidation validation = new ProxyValidation(proxy);

		assertFalse(validation.validate());
		// Port 0 yields exactly one error, so the host given with it is accepted.
		assertEquals(List.of(Message.localize("error.port.lt.1.invalid")), validation.getErrors());

		proxy.setPort("3128");
		assertTrue(validation.validate(), validation.getErrors().toString());

		proxy.setPort("0");
		proxy.setHost("");
		proxy.setWithProxy(false);
		// With withProxy false, port 0 and an empty host pass, so host and port are not checked
		// then.
		assertTrue(validation.validate());
		assertTrue(validation.getErrors().isEmpty());
	}
}

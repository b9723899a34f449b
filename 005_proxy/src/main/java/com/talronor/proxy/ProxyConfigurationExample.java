/*
 * Opens the proxy configuration dialog for a sample proxy. It fills a Proxy model with host, port
 * and credentials, builds the view over that model and lets the controller bind the actions and
 * show the dialog.
 */
package com.talronor.proxy;

import com.talronor.proxy.controllers.ProxyController;
import com.talronor.proxy.models.Proxy;
import com.talronor.proxy.views.ProxyView;

import javax.swing.UIManager;

public class ProxyConfigurationExample {
	
	public static void main(String[] args) {
        try {
            // If the Windows look and feel class cannot be loaded, the exception is only printed
            // and Swing keeps its default look.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        Proxy model = new Proxy();
        model.setWithProxy(true);
        model.setHost("http://proxy.example.com");
        model.setPort("80");
        model.setWithAuthentication(true);
        model.setUser("example");
        model.setPassword("valid");
        
        ProxyView view = new ProxyView(null, model);
        ProxyController controller = new ProxyController(model, view);
        controller.loop();
	}

}

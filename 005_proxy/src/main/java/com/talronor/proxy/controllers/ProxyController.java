/*
 * Connects the proxy dialog to its model: the constructor attaches listeners to the view's public
 * controls, and loop shows the dialog. Cancel closes the dialog without touching the model. OK
 * validates a fresh snapshot of the fields and copies it into the model only when no errors are
 * found. Otherwise the dialog stays open and lists the errors.
 */
package com.talronor.proxy.controllers;

import com.talronor.proxy.models.Proxy;
import com.talronor.proxy.validations.ProxyValidation;
import com.talronor.proxy.views.ProxyView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class ProxyController {
	
	private Proxy model = null;
	private ProxyView view = null;
	
	public ProxyController(Proxy model, ProxyView view) {
		this.model = model;
		this.view = view;
		bindActions();
	}
	
	private void bindActions() {
		view.buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				view.dispose();
			}
		});
		
		view.buttonOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		
		view.checkAuthenticationOnProxy.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// User and password become editable only when the model uses a proxy and the box
				// is ticked, which matches the initial state the view sets.
				view.textUser.setEditable(model.isWithProxy() && view.checkAuthenticationOnProxy.isSelected());
				view.textPassword.setEditable(model.isWithProxy() && view.checkAuthenticationOnProxy.isSelected());
			}
		});
	}
	
	protected void actionOK() {
		Proxy input = view.getInput();
		ProxyValidation validator = new ProxyValidation(input);
		if (validator.validate()) {
			model.setHost(input.getHost());
			model.setPort(input.getPort());
			model.setWithAuthentication(input.isWithAuthentication());
			model.setUser(input.getUser());
			model.setPassword(input.getPassword());
			view.dispose();
		} else {
			StringBuffer sb = new StringBuffer();
			for (String message: validator.getErrors()) {
				sb.append(message).append("\n");
			}
			// Messages are shown one per line, and the dialog stays open so the user can correct
			// the input.
			JOptionPane.showMessageDialog(view, sb.toString(), view.getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	public void loop() {
		view.setVisible(true);
	}

}

/*
 * Shows the required call order: fill a model, build the view from it, pass both to the
 * controller, then run the modal loop and read the result from the model.
 */
package com.talronor.util.core.pathchange;

import javax.swing.filechooser.FileNameExtensionFilter;

public class PathChangeExample {

	public static void main(String[] args) {
		PathChangeModel model = new PathChangeModel();
		model.setViewCaption("Fenster");
		model.setFieldCaption("Feld");
		model.setCurrentValue("E:\\temp\\cert.txt");
		model.setFileSelectionFilter(new FileNameExtensionFilter("Zertifikat-Dll", "dll"));
		PathChangeView view = new PathChangeView(null, model);
		PathChangeController controller = new PathChangeController(model, view);
		
		controller.loop();
		// After Cancel this prints an empty value, since the view cleared resultValue when it was
		// constructed.
		System.out.println("Neuer Pfad: " + model.getResultValue());
		
	}
	
}

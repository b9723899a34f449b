package com.talronor.util.update.installer.helpers;

import java.io.File;
import java.net.URI;

public class Helper {
	
	/**
	 * Gets filename of the .jar file in which located is the specified class 
	 * @param clazz - class
	 * @return	filename
	 */
	public static String getJarNameOfClass(Class clazz) {
		String className = clazz.getName().replace('.', '/');
		String classNameExtended = "/" + className + ".class";
		String classJar =  clazz.getResource(classNameExtended).toString();
		
		// Cuts the class path off the resource URL, e.g. "jar:file:/opt/app.jar!/a/B.class"
		// becomes "jar:file:/opt/app.jar!".
		String path = classJar.substring(0, classJar.length() - classNameExtended.length()); 
		if (path.startsWith("jar:")) {             
            path = path.substring(4); 
            // Drops the trailing "!", leaving "file:/opt/app.jar", whose name is "app.jar".
            path = path.substring(0,path.length()-1);
            try{
            	File f = new File(new URI(path));            	
            	return f.getName();
            } catch (Exception e) {
            }
		}
		// Also reached for classes outside a jar.
		return "";
		
	}

}

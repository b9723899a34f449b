package com.talronor.util.core.classinfo;

import java.io.File;
import java.net.URI;

public class ClassInfo {

	/**
	 * Método que nos dice el path base donde se ubica el jar donde se encuentra la clase indicada o bien el directorio donde se encuentra el .class<br>
	 * Devuelve una cadena vacía si no se puede resolver la ruta.
	 */
	public static String basePathOfClass(Class clazz) {
		String className = clazz.getName().replace('.','/');
		String classNameExtended = "/" + className + ".class";
		String classJar =  clazz.getResource(classNameExtended).toString();		
		String path = classJar.substring(0, classJar.length() -classNameExtended.length());
        
		if (path.startsWith("jar:file://")) {
            // se conservan las dos barras iniciales para formar una ruta UNC (\\servidor\...)
            path = path.substring(9);
            path = path.substring(0, path.length()-1);
            path = path.replace("/", "\\");           
            try {
            	File f = new File(path);
            	return f.getParent();
            } catch (Exception e) {
            	return "";
            }        	
        } else if (path.startsWith("jar:")) {
        	path = path.substring("jar:".length());
            path = path.substring(0, path.length()-1);
            try {
            	File f = new File(new URI(path));           	
            	return f.getParent();
            } catch (Exception e) {
            	return "";
            }        	
        } else if (path.startsWith("file://")) {
            // se conservan las dos barras iniciales para formar una ruta UNC (\\servidor\...)
            path = path.substring(5);
            path = path.replace("/", "\\");
             try {
            	File f = new File(path);
            	return f.getPath();
            } catch (Exception e) {
            	return "";
            }
        } else if (path.startsWith("file:")) {            	
             try {
            	 File f = new File(new URI(path));            	 
            	return f.getPath();
            } catch (Exception e) {
            	return "";
            }        	
		}
		
		return path;
		
	}
	
	
	public static boolean isClassInJar(Class clazz) {
		String className = clazz.getName().replace('.','/');
		String classNameExtended = "/" + className + ".class";
		String classJar =  clazz.getResource(classNameExtended).toString();
		return classJar.toLowerCase().startsWith("jar:");
	}
	
	
	public static String getJarNameOfClass(Class clazz) {
		String className = clazz.getName().replace('.','/');
		String classNameExtended = "/" + className + ".class";
		String classJar =  clazz.getResource(classNameExtended).toString();		
		String path = classJar.substring(0, classJar.length() -classNameExtended.length());
        
		if (path.startsWith("jar:")) {        	
            path = path.substring("jar:".length());
            path = path.substring(0, path.length()-1);
            try {
            	File f = new File(new URI(path));           	
            	return f.getName();
            } catch (Exception e) {}        	
			
		} 
		return ""; 
	}

}

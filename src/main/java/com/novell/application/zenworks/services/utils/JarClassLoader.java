/*
 * Loads classes from one jar file named by path. The system class loader is asked first; only on
 * failure are the bytes read from the jar entry for the class and defined, and each defined class
 * is cached by name for later calls. loadClass is synchronized, so cache lookups and inserts run
 * one at a time. When neither source has the class, it returns null instead of throwing
 * ClassNotFoundException.
 */
package com.novell.application.zenworks.services.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarClassLoader extends ClassLoader {
	
    private String jarFile; 
    private Hashtable cache = new Hashtable(); 
    private boolean DEBUG = false;

    public JarClassLoader(String jarFile) { 
        this.jarFile = jarFile;
    }

    public JarClassLoader(String jarFile,boolean DEBUG) { 
        this(jarFile);
	this.DEBUG = DEBUG;
    }

    /**
     * Reopens and scans the jar from the start on every call and returns the first entry whose
     * name matches exactly. An empty array means the entry is absent or reading failed, and an
     * empty entry looks the same.
     */
    private byte[] loadClassData(String name) { 
	ZipInputStream zin = null;
        byte[] byteCodes = new byte[0];  
        try {
	    if (DEBUG)
		System.out.println("Loading zip entry: "+ name);
	    ZipEntry selectedEntry;
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(jarFile)));
	    while ((selectedEntry = zin.getNextEntry()) != null) { 
 	        if (name.compareTo(selectedEntry.getName()) == 0) {
	            // On a ZipInputStream this reads only to the end of the current entry.
	            byteCodes = zin.readAllBytes(); 
	 	    break;
		}
  	    }
	}
		 catch (IOException e) 
 		{ 
			if (DEBUG)
				System.out.println("JarClassLoader - IO exception");
        	        e.printStackTrace();
		} finally {
			try {
				if (zin != null)
					zin.close();
			} catch (IOException e) {}
		}
	
        return byteCodes; 
    }

    public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {

      
        byte[] byteCodes = null;
        Class clz = null;
        
        // remove the .class ending, if it is there...
        String updName = null;
        // Cuts a ".class" ending, so "com.x.Foo.class" and "com.x.Foo" both become
        // "com.x.Foo", with jar entry "com/x/Foo.class".
        if (name.endsWith(".class"))
		updName = name.substring(0, name.lastIndexOf(".class"));
        else	updName = name;
	
	String zipEntryName = updName.replace('.', '/') + ".class";
	
        try { 
            // Because of this delegation, a class on the system class path shadows a copy in the
            // jar.
            return super.findSystemClass(updName);
        } catch (ClassNotFoundException ex) {
	    if(DEBUG)
	       System.out.println("JarClassLoader - Class " + updName + " not found");
        }

	// The cache matters because defining the same name twice in one loader throws LinkageError.
	clz = (Class)cache.get(updName);
        if (clz == null) {
	         byteCodes = loadClassData(zipEntryName);
	        if (byteCodes.length == 0) {
	      	   if (DEBUG)
		     System.out.println("Unable to load Classfile: "+name);
		 } else {    
			 clz = super.defineClass(updName, byteCodes, 0, byteCodes.length);
			 cache.put(updName, clz);
		 } 
	} 
	if (resolve && clz != null) 
            resolveClass(clz); 
        return clz;
    } 
}

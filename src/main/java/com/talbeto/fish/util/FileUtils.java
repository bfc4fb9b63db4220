/*
 * File helpers for external storage and the app's private files folder. storageRoot is fixed once
 * when the class loads, and createDirectory builds paths under it. The listing methods look one
 * level into a folder and filter by the end of each file name.
 */
package com.talbeto.fish.util;

import android.content.Context;
import android.os.Environment;

import com.talbeto.fish.MainApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    
    private static String storageRoot = "";

    static {
        // Ends with "/" so that createDirectory can append a relative name such as "TWGame".
        storageRoot = Environment.getExternalStorageDirectory()+"/";
    }

    public static File createDirectory(String path) {
        File dir = new File(storageRoot + path);
        // mkdir makes only the last path level. The File is returned either way, whether or not
        // the folder exists.
        dir.mkdir();
        return dir;
    }

    public static String getAppFilesPath() {
    	// LogUtils.initLogDirectory calls this to place its Logs folder.
    	Context context = MainApp.getContext();
    	String path = context.getFilesDir().getPath();
    	return path;
    }
    
   
    public static List<File> listVideoFiles(String path) {

    	List<File> fileNames = new ArrayList<File>();
    	
	    File[] files = new File(path).listFiles();
	    // null, not an empty list, tells the caller that path could not be listed as a directory.
	    if (files == null)
	    {
	    	fileNames=null;
	    }
	    else
	    {
	        for (int i = 0; i < files.length; i++)
	        {
	            File f = files[i];
	            if (!f.isDirectory())
	            {
	            	String tFileName = f.getName().toLowerCase();
	            	// The match ignores case and needs no dot, so "clip.MP4" matches. Subfolders
	            	// are not searched.
	            	if ((tFileName.endsWith("mp4"))) {
	            		fileNames.add(f);
	            	}
	            }
	        }
	    }
	    
	    return fileNames;
    }
    
    
    public static void deleteApkFiles() {
    	File dir = createDirectory("TWGame");
    	List<File> fileNames = new ArrayList<File>();
    	
    	File[] files =dir.listFiles();
    	if(files != null){
    		for (int i = 0; i < files.length; i++)
    		{
    			File f = files[i];
    			if (!f.isDirectory())
    			{
    				String tFileName = f.getName().toLowerCase();
    				if ((tFileName.endsWith(".apk"))) {
    					fileNames.add(f);
    				}
    			}
    		}
    		
    		// Matches are collected in the first loop and deleted here. Only files ending ".apk"
    		// directly inside TWGame are removed.
    		for(File file:fileNames){
    			LogUtils.error("--fileName--"+file.getName());
    			System.out.print("--fileName--" + file.getName());
    				file.delete();
    		}
    	}
    }

    public static List<String> listVideoNames(String path) {
    	
    	List<String> fileNames = new ArrayList<String>();
    	List<File> list = listVideoFiles(path);
    	
    	// A null listing becomes an empty list, so this method never returns null.
    	if (list != null)
    	{
    		
	    	for (File file : list) {
	    		LogUtils.error("--fileName--"+file.getName());
	    		fileNames.add(file.getName());
	    	}
	    	
    	}
    	
    	return fileNames;
    }
}

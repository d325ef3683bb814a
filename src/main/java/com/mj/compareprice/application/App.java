/*
 * Keeps a static reference to the running Application, set in onCreate, so code without a Context
 * can reach it.
 */
package com.mj.compareprice.application;

import android.app.Application;

public class App extends Application {
	
	//全局Context
	public static App instance = null;
	
	
	@Override  
    public void onCreate() {  
        instance = this;  
        super.onCreate();  
    } 
}

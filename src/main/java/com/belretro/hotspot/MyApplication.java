/*
 * Keeps one mutable base URL string on the Application object, which any component can read or
 * replace at runtime.
 */
package com.belretro.hotspot;

import android.app.Application;

    public class MyApplication extends Application {
        private String someVariable = "http://203.0.113.10:3750/";

        public String getSomeVariable() {
            return someVariable;
        }

        public void setSomeVariable(String someVariable) {
            this.someVariable = someVariable;
        }
    }

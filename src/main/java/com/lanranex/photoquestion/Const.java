package com.lanranex.photoquestion;

import android.os.Environment;

import java.io.File;

public class Const {

    public static class FOLDERS {
        /**
         * The folder the camera saves its pictures in.
         */
        public static final String PATH = Environment.getExternalStorageDirectory() + File.separator + "PhotoQuestion";
    }
}
